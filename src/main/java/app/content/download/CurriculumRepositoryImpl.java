/*
 * Answers curriculum queries by opening a CurriculumDao on the database file named after the
 * curriculum, creating a new DAO for every call and delegating the parent-id lookup to it.
 */
package app.content.download;

import app.api.CurriculumRepository;
import app.data.dao.CurriculumDao;

import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.dom.Playable;

import java.util.List;

public class CurriculumRepositoryImpl implements CurriculumRepository {
    @Override
    public List<Playable> getPlayables(String curriculumName, String parentId) {
        // The file name is the curriculum name plus ".db", so a curriculum named "math" is read
        // from "math.db".
        return new CurriculumDao(curriculumName + ".db").getPlayables(parentId);
    }

    @Override
    public List<CurriculumNode> getCurriculumNodes(String curriculumName, String parentId) {
        return new CurriculumDao(curriculumName + ".db").getNodes(parentId);
    }
}
