/*
 * Declares lookups, within a named curriculum, of the playable items and of the child curriculum
 * nodes that sit under a parent id.
 */
package app.api;

import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.dom.Playable;

import java.util.List;

public interface CurriculumRepository {
    public List<Playable> getPlayables(String curriculumName, String parentId);
    public List<CurriculumNode> getCurriculumNodes(String curriculumName, String parentId);
}
