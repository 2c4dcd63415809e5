/*
 * Loads curriculum nodes and playable items from a curriculum database, and adds status taken from
 * other stores. getNodes reads the children of a grade. For each child, loadChildNodes reads its
 * own children, countPlayables counts the items linked beneath it, and getCompletionStatus rolls
 * the children's SCORM status up into one value. getPlayables reads the items linked to a node and
 * sets each one's downloaded flag through ContentDao. Both public methods keep their results in a
 * process-wide cache keyed by grade or node id, so later calls reuse the same objects.
 */
package app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.content.download.ScormControllerImpl;
import app.database.ContentDatabaseHelper;

import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the curriculum database file read-only. getNodes and getPlayables close it in their
 * finally blocks, or right away when the cache already holds the list, so each instance serves one
 * load, and later queries need a new CurriculumDao.
 */
public class CurriculumDao {

    /**
     * Log tag for the error logging in loadChildNodes and getNodes.
     */
    public static final String TAG = "CurriculumDao";

    /**
     * Opened in the constructor; the first call to getNodes or getPlayables closes it.
     */
    private SQLiteDatabase database;

    public CurriculumDao(String curriculumDatabaseFile) {
        // The file name is appended to the root and curriculum paths, and the database is opened
        // read-only.
        database = SQLiteDatabase.openDatabase(BukiConstants.ROOT_FILE_PATH + BukiConstants.CURRICULUM_DB_PATH + curriculumDatabaseFile, null, SQLiteDatabase.OPEN_READONLY);
    }

    private void closeDatabase() {
        database.close();
    }

    // loads the child nodes of the given node together with their lesson plan ids
    private List<CurriculumNode> loadChildNodes(String id) {
        Cursor cursor = null;
        List<CurriculumNode> childNodes = null;
        try {
            childNodes = new ArrayList<CurriculumNode>();
            // The inner query selects the children of id. The outer join to c4 keeps only children
            // that have children of their own, and gives one row per grandchild, whose id becomes
            // lesson_plan_fk. A child with three children of its own therefore appears three
            // times, once for each lesson plan.
            final String CHILD_NODE_QUERY = "select c3.id, c4.id as lesson_plan_fk, c3.soid, c3.name, c3.parent_id, " +
                    "c3.sort_order, c3.topnode_id, c3.is_leaf, c3.path_list from (select c.id, c.soid, c.name, " +
                    "c.parent_id, c.sort_order, c.topnode_id, c.is_leaf, c.path_list, count(c2.id) from " +
                    "CM_CURRICULUM c  left outer join CM_CURRICULUM c2 on  c2.parent_id = c.id and c2.is_leaf = ? " +
                    " where c.parent_id = ?  group by c.id, c.soid, c.name, c.parent_id, c.sort_order, c.topnode_id, " +
                    "c.is_leaf, c.path_list  order by c.sort_order) c3, CM_CURRICULUM c4 where c3.id = c4.parent_id";

            // "0" binds to the is_leaf filter of the counting join, and id binds to the parent
            // filter.
            cursor = database.rawQuery(
                    CHILD_NODE_QUERY,
                    new String[] { "0", id });

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();

            CurriculumNode curriculumNode;
            while (!cursor.isAfterLast()) {
                curriculumNode = new CurriculumNode();
                curriculumNode.setId(cursor.getString(0));
                curriculumNode.setLessonPlanFk(cursor.getString(1));
                curriculumNode.setSoId(cursor.getString(2));
                curriculumNode.setName(cursor.getString(3));
                curriculumNode.setParentId(cursor.getString(4));
                curriculumNode.setSortOrder(cursor.getInt(5));
                curriculumNode.setTopnodeId(cursor.getString(6));
                curriculumNode.setLeaf(cursor.getInt(7) == 1);
                curriculumNode.setPathList(cursor.getString(8));
                // Each row costs one count query, one SCORM lookup by lesson plan id and one
                // drawable lookup by "course_" plus the node id. getIdentifier returns 0 when no
                // such drawable exists.
                curriculumNode.setObjectCount(countPlayables(curriculumNode.getId()));
                Scorm scorm = new ScormControllerImpl().getScorm(curriculumNode.getLessonPlanFk());
                // A missing SCORM record becomes an empty status, which getCompletionStatus treats
                // as not completed.
                String scormStatus = scorm == null ? "" : scorm.getLessonStatus();
                curriculumNode.setScormStatus(scormStatus);
                int resourceId = App.getAppContext().getResources().getIdentifier("course_" + curriculumNode.getId(), "drawable", App.getAppContext().getPackageName());
                curriculumNode.setIconDrawable(resourceId);
                childNodes.add(curriculumNode);

                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // Rethrown after logging, so a failure reaches getNodes, whose catch logs it again.
            throw e;
        } finally {
            if (cursor != null) cursor.close();
        }
        return childNodes;
    }

    /**
     * Counts playables whose androidVersion is above 0 and whose edu_type is not the
     * video-solved-example type, and that are linked to any node whose path_list contains
     * curriculumId. When the node's parent is the content top node, the id must be wrapped in
     * commas: id 12 matches ",12," but not ",112,". Otherwise the pattern '%12%' also matches a
     * path containing "112". A playable linked to several matching nodes is counted once per link.
     */
    private int countPlayables(String curriculumId) {
        int size = 0;
        String query = " SELECT count(*) from CM_CURRICULUM c1, CM_CURRICULUM" +
                " c2, CM_CURRICULUM_PLAYABLE cp, CM_PLAYABLE p" +
                " where p.androidVersion > ? and p.id = cp.playable_fk and c2.id = cp.curriculum_fk and c2.path_list like " +
                "(case when c1.parent_id = '" + BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID + "' then '%,'||c1.id||',%' else '%'||c1.id||'%' end)" +
                " and c1.id = ? and p.edu_type != ? ";

        // The top-node id is written into the SQL text itself, while "0", the node id and the edu
        // type are bound as parameters.
        Cursor cursor = database.rawQuery(query, new String[] {"0", curriculumId, BukiConstants.CONTENT_EDU_TYPE_VIDEOSOLVEDEXAMPLE});
        try {
            cursor.moveToFirst();
            // count(*) without grouping always yields one row, so size is that count, 0 when
            // nothing matches.
            if(cursor != null && !cursor.isAfterLast()) {
                size = cursor.getInt(0);
            }
            cursor.close();
        } finally {
            cursor.close();
        }
        return size;
    }

    /**
     * Returns the playables linked directly to nodeId, with each one's version read from the
     * androidversion column. A cached list is returned as it stands, and only its downloaded flags
     * are recomputed.
     */
    public List<Playable> getPlayables(String nodeId) {
        Cursor cursor = null;
        String playableKey = "playablelist-" + nodeId;
        List<Playable> playables = (List<Playable>) CacheUtil.getInstance().getPlayableListCache().get(playableKey);
        // ContentDao works on the separate content database, not on the curriculum database this
        // class holds.
        ContentDao contentDao = new ContentDao(new ContentDatabaseHelper(App.getAppContext()));

        if (playables == null) {
            try {
                playables = new ArrayList<Playable>();
                final String QUERY_GET_PLAYABLES =
                        "SELECT p.id, " +
                                "p.title, " +
                                "p.description, " +
                                "p.item_num, " +
                                "p.launch_url, " +
                                "p.keywords, " +
                                "p.course, " +
                                "p.androidversion, " +
                                "p.thumbnail_url, " +
                                "p.type, " +
                                "p.tech_type, " +
                                "p.edu_type, " +
                                "p.size, " +
                                "p.thumbnail_type " +
                                "FROM CM_PLAYABLE p, CM_CURRICULUM_PLAYABLE cp where cp.playable_fk = p.id and cp.curriculum_fk = ? and p.androidversion > ? ";

                cursor = database.rawQuery(
                        QUERY_GET_PLAYABLES,
                        new String[] { String.valueOf(nodeId), "0" });

                cursor.moveToFirst();
                while (cursor != null && !cursor.isAfterLast()) {
                    Playable playable = new Playable();
                    playable.setId(cursor.getString(0));
                    playable.setTitle(cursor.getString(1));
                    playable.setDescription(cursor.getString(2));
                    playable.setItemNum(cursor.getString(3));
                    playable.setLaunchUrl(cursor.getString(4));
                    playable.setKeywords(cursor.getString(5));
                    playable.setCourse(cursor.getString(6));
                    playable.setVersion(cursor.getInt(7));
                    playable.setThumbnailUrl(cursor.getString(8));
                    playable.setType(cursor.getString(9));
                    playable.setTechType(cursor.getString(10));
                    playable.setEduType(cursor.getString(11));
                    playable.setSize(cursor.getInt(12));
                    playable.setThumbnailType(cursor.getString(13));
                    Scorm scorm = new ScormControllerImpl().getScorm(playable.getId());
                    String scormStatus = scorm == null ? "" : scorm.getLessonStatus();
                    playable.setScormStatus(scormStatus);

                    // Compares the stored download version with the catalogue version. Version 0,
                    // or a stored version older than the catalogue, means not downloaded. An equal
                    // version is checked on disk. A newer stored version, say 5 against a
                    // catalogue 3, is checked on disk as 5, and if found the playable takes
                    // version 5.
                    int version = contentDao.getVersion(playable.getId());

                    if(version == 0) {
                        playable.setDownloaded(false);
                    } else if(version < playable.getVersion()) {
                        playable.setDownloaded(false);
                    } else if(version == playable.getVersion()) {
                        playable.setDownloaded(contentDao.isDownloaded(playable.getId(), playable.getVersion()));
                    } else {
                        playable.setDownloaded(contentDao.isDownloaded(playable.getId(), version));
                        if(playable.isDownloaded()) {
                            playable.setVersion(version);
                        }
                    }
                    playables.add(playable);
                    cursor.moveToNext();
                }
                cursor.close();
                // The list is cached only after every row is read; on an exception it is not
                // cached, but the finally block still closes the database.
                CacheUtil.getInstance().getPlayableListCache().put(playableKey, playables);
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        } else {
            // On a cache hit the curriculum database is closed without being queried.
            closeDatabase();
            for (Playable ply : playables) {
                // Uses each cached playable's version, which may have been raised to the local
                // version on the first load. The objects are shared through the cache, so every
                // holder sees the new flags.
                ply.setDownloaded(contentDao.isDownloaded(ply.getId(), ply.getVersion()));
            }
        }
        return playables;
    }

    /**
     * Returns the child nodes of a grade, each with its own children, its playable count and a
     * status of "completed" only when every child is completed.
     */
    public List<CurriculumNode> getNodes(String grade) {
        // using the cache singleton to store each grade list
        String nodeKey = "nodelist-" + grade;
        List<CurriculumNode> curriculumNodeList = (List<CurriculumNode>) CacheUtil.getInstance().getCurriculumNodeCache().get(nodeKey);
        Cursor cursor = null;

        // if there are no entries in the cache for the given grade, load the nodes for that grade, and store in cache
        if (curriculumNodeList == null) {
            try {
                curriculumNodeList = new ArrayList<CurriculumNode>();

                final String parentNodeQuery =
                        "select c.id, " +
                                "c.soid, " +
                                "c.name, " +
                                "c.parent_id, " +
                                "c.sort_order, " +
                                "c.topnode_id, " +
                                "c.is_leaf, " +
                                "c.path_list, " +
                                "count(c2.id) from CM_CURRICULUM c  " +
                                "left outer join CM_CURRICULUM c2 on " +
                                " c2.parent_id = c.id and c2.is_leaf = ? " +
                                " where c.parent_id = ? " +
                                " group by " +
                                "c.id, " +
                                "c.soid, " +
                                "c.name, " +
                                "c.parent_id, " +
                                "c.sort_order, " +
                                "c.topnode_id, " +
                                "c.is_leaf, " +
                                "c.path_list " +
                                " order by c.sort_order";

                cursor = database.rawQuery(
                        parentNodeQuery,
                        new String[] { "0", grade }); // grade id
                cursor.moveToFirst();
                CurriculumNode curriculumNode;
                while (cursor != null && !cursor.isAfterLast()) {
                    curriculumNode = new CurriculumNode();
                    curriculumNode.setId(cursor.getString(0));
                    curriculumNode.setSoId(cursor.getString(1));
                    curriculumNode.setName(cursor.getString(2));
                    curriculumNode.setParentId(cursor.getString(3));
                    curriculumNode.setSortOrder(cursor.getInt(4));
                    curriculumNode.setTopnodeId(cursor.getString(5));
                    curriculumNode.setLeaf(cursor.getInt(6) == 1);
                    curriculumNode.setPathList(cursor.getString(7));
                    // Counts the children whose is_leaf equals the bound "0"; the outer join gives
                    // 0 for a node with no such children.
                    curriculumNode.setNonLeafChildCount(cursor.getInt(8));
                    curriculumNode.setChildNodes(loadChildNodes(curriculumNode.getId()));
                    curriculumNode.setObjectCount(countPlayables(curriculumNode.getId()));
                    // Must follow setChildNodes, because the status is computed from the list set
                    // there.
                    curriculumNode.setScormStatus(getCompletionStatus(curriculumNode.getChildNodes()));
                    int resourceId = App.getAppContext().getResources().getIdentifier("course_" + curriculumNode.getId(), "drawable", App.getAppContext().getPackageName());
                    curriculumNode.setIconDrawable(resourceId);
                    curriculumNodeList.add(curriculumNode);
                    cursor.moveToNext();
                } // Put the list of nodes into the cache

                cursor.close();

                CacheUtil.getInstance().getCurriculumNodeCache().put(nodeKey, curriculumNodeList);

            } catch (Exception e) {
                // The exception is swallowed, so the caller gets the rows read so far. That
                // partial list is not cached, so a later call on a new instance queries again.
                Log.e(TAG, e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
                closeDatabase();
            }
        } else {
            closeDatabase();
        }
        return curriculumNodeList;
    }

    /**
     * Returns "completed" when every child status equals "completed" ignoring case, and also for
     * an empty list; ["completed", "incomplete"] gives "".
     */
    private String getCompletionStatus(List<CurriculumNode> childNodes) {
        boolean completionStatus = true;
        for (int i = 0; i < childNodes.size(); i++) {
            if(!childNodes.get(i).getScormStatus().equalsIgnoreCase("completed")) {
                completionStatus = false;
                break;
            }
        }
        return completionStatus == true ? "completed" : "";
    }
}
