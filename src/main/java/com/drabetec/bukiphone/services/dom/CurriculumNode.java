/*
 * Data holder for one node of a curriculum tree stored in the CM_CURRICULUM table. The string
 * constants name that table and its columns. Instances carry a row's values plus counts, an icon,
 * a lesson plan key, a SCORM status and a list of child nodes, so nodes link into a tree through
 * childNodes and parentId. Fields other than scormStatus have package access, so classes in the
 * same package can read and write them without the setters.
 */
package com.drabetec.bukiphone.services.dom;

import java.util.List;

public class CurriculumNode {

    public static final String TABLE_NAME = "CM_CURRICULUM";
    public static final String ID = "ID";
    public static final String NAME = "NAME";
    public static final String PARENT_ID = "PARENT_ID";
    public static final String SORT_ORDER = "SORT_ORDER";
    public static final String TOPNODE_ID = "TOPNODE_ID";
    public static final String IS_LEAF = "IS_LEAF";
    public static final String PATH_LIST = "PATH_LIST";
    public static final String SOID = "SOID";
    /**
     * Column set for queries on the table; it lists every column constant except SOID, so a query
     * using ALL_COLUMNS returns no SOID value.
     */
    public static final String[] ALL_COLUMNS = { ID, NAME, PARENT_ID, SORT_ORDER, TOPNODE_ID, IS_LEAF, PATH_LIST};

    String id;
    String name;
    String parentId;
    boolean isLeaf;
    String soId;
    String topnodeId;

    String pathList;
    int objectCount;
    int iconDrawable;
    String lesson_plan_fk;

    int sortOrder;

    int nonLeafChildCount;
    int examCount;

    /**
     * Null until setChildNodes is called; the setter stores the given list itself, not a copy, so
     * later changes to that list show through getChildNodes.
     */
    List<CurriculumNode> childNodes;

    /**
     * Private, unlike the other fields, so it is reachable only through setScormStatus and
     * getScormStatus.
     */
    private String scormStatus;

    public List<CurriculumNode> getChildNodes() {
        return childNodes;
    }

    public void setLessonPlanFk(String lesson_plan_fk) { this.lesson_plan_fk = lesson_plan_fk; }

    public String getLessonPlanFk() { return lesson_plan_fk; }

    public String getName() {
        return name;
    }

    public void setPathList(String pathList) {
        this.pathList = pathList;
    }

    public String getParentId() {
        return parentId;
    }

    public void setSoId(String soId) {
        this.soId = soId;
    }

    public void setTopnodeId(String topnodeId) {
        this.topnodeId = topnodeId;
    }

    public void setChildNodes(List<CurriculumNode> childNodes) {
        this.childNodes = childNodes;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public void setScormStatus(String status) {
        this.scormStatus = status;
    }

    public String getScormStatus() {
        return scormStatus;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNonLeafChildCount(int nonLeafChildCount) {
        this.nonLeafChildCount = nonLeafChildCount;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public void setIconDrawable(int iconDrawable) {
        this.iconDrawable = iconDrawable;
    }
}
