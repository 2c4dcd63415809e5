/*
 * Holds the current lesson browsing state in static fields shared by the whole process. This
 * covers the plan list, a stack of earlier plan lists, curriculum nodes, the open plan, the
 * playable position and count, the user key and the selection flags. Getters return the live
 * collections rather than copies, so a change made through one caller is seen by all others.
 */
package app.lesson;

import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.dom.LessonPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LessonSession {

    /**
     * setLessonPlans replaces this reference with the caller's list, so clearLessonPlans
     * afterwards empties that same list.
     */
    private static List<LessonPlan> lessonPlans = new ArrayList<>();

    /**
     * Callers push and pop lists directly on the instance returned by getLessonPlanStack;
     * clearLessonPlanStack drops every level at once.
     */
    static Stack<List<LessonPlan>> lessonPlanStack = new Stack<>();

    static List<CurriculumNode> curriculumNodes = new ArrayList<>();

    static LessonPlan currentLessonPlan;

    /**
     * Null until set; AppUtil.loadUserKey fills it from the "tckn" preference, or with an empty
     * string when that preference is absent.
     */
    public static String userKey;

    /**
     * Starts at -1, before any index has been assigned.
     */
    public static int selectedIndex = -1;

    static int currentPlayableIndex;
    static int playableCount;

    public static boolean isBackFromPlayer;

    public static boolean isMultiSelection;

    public static boolean isAllSelected;
    public static boolean isSingleSelection;

    public static void setUserKey(String userKey) {
        LessonSession.userKey = userKey;
    }

    public static void clearLessonPlanStack() {
        lessonPlanStack.clear();
    }

    public static int getPlayableCount() {
        return playableCount;
    }

    public static LessonPlan getCurrentLessonPlan() {
        return currentLessonPlan;
    }

    public static int getCurrentPlayableIndex() {
        return currentPlayableIndex;
    }

    public static List<CurriculumNode> getCurriculumNodes() {
        return curriculumNodes;
    }

    public static List<LessonPlan> getLessonPlans() {
        return lessonPlans;
    }

    public static Stack<List<LessonPlan>> getLessonPlanStack() {
        return lessonPlanStack;
    }

    public static String getUserKey() {
        return userKey;
    }

    public static void clearLessonPlans() {
        lessonPlans.clear();
    }

    public static void setLessonPlans(List<LessonPlan> lessonPlans) {
        LessonSession.lessonPlans = lessonPlans;
    }

    public static void setCurrentPlayableIndex(int currentPlayableIndex) {
        LessonSession.currentPlayableIndex = currentPlayableIndex;
    }

    public static void setCurriculumNodes(List<CurriculumNode> curriculumNodes) {
        LessonSession.curriculumNodes = curriculumNodes;
    }

    public static void setCurrentLessonPlan(LessonPlan currentLessonPlan) {
        LessonSession.currentLessonPlan = currentLessonPlan;
    }

    public static void setPlayableCount(int playableCount) {
        LessonSession.playableCount = playableCount;
    }

    public static void onLessonIndexChanged(int index) {
    }

    public static void onLessonCountChanged(int count) {
    }

}
