/*
 * SCORM 1.2 run-time API for the learning object that container.html shows in its frame; the
 * object finds it as window.parent.API. Values are kept in memory. When the lesson status becomes
 * "completed" or "passed", the page logs "success" once.
 */
(function (window) {
    var values = {"cmi.core.lesson_status": "not attempted"};
    var reported = false;

    function reportCompletion() {
        var status = values["cmi.core.lesson_status"];
        if (!reported && (status === "completed" || status === "passed")) {
            reported = true;
            console.log("success");
        }
    }

    window.API = {
        LMSInitialize: function () { return "true"; },
        LMSFinish: function () { reportCompletion(); return "true"; },
        LMSGetValue: function (name) { return values.hasOwnProperty(name) ? values[name] : ""; },
        LMSSetValue: function (name, value) { values[name] = String(value); reportCompletion(); return "true"; },
        LMSCommit: function () { return "true"; },
        LMSGetLastError: function () { return "0"; },
        LMSGetErrorString: function (code) { return code === "0" ? "No error" : "General exception"; },
        LMSGetDiagnostic: function () { return ""; }
    };
})(window);
