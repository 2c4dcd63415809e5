/*
 * SCORM 1.2 run-time API for the learning object that container.html shows in its frame. The
 * object finds it as window.parent.API. Data model values are kept in memory only. When the
 * lesson status becomes "completed" or "passed", the page logs "success" once.
 */
(function (window) {
    "use strict";

    var errorStrings = {
        "0": "No error",
        "101": "General exception",
        "201": "Invalid argument error",
        "202": "Element cannot have children",
        "203": "Element not an array. Cannot have count.",
        "301": "Not initialized",
        "401": "Not implemented error",
        "402": "Invalid set value, element is a keyword",
        "403": "Element is read only.",
        "404": "Element is write only",
        "405": "Incorrect Data Type"
    };

    var decimal = /^-?(\d+(\.\d*)?|\.\d+)$/;
    var types = {
        string255: function (v) { return v.length <= 255; },
        string4096: function (v) { return v.length <= 4096; },
        identifier: function (v) { return /^\S{1,255}$/.test(v); },
        status: function (v) { return ["passed", "completed", "failed", "incomplete", "browsed"].indexOf(v) >= 0; },
        objectiveStatus: function (v) { return ["passed", "completed", "failed", "incomplete", "browsed", "not attempted"].indexOf(v) >= 0; },
        exit: function (v) { return ["time-out", "suspend", "logout", ""].indexOf(v) >= 0; },
        score: function (v) { return v === "" || decimal.test(v); },
        decimal: function (v) { return decimal.test(v); },
        timespan: function (v) { return /^\d{2,4}:\d{2}:\d{2}(\.\d{1,2})?$/.test(v); },
        time: function (v) { return /^\d{2}:\d{2}:\d{2}(\.\d{1,2})?$/.test(v); },
        audio: function (v) { return /^-?\d+$/.test(v) && +v >= -1 && +v <= 100; },
        speed: function (v) { return /^-?\d+$/.test(v) && +v >= -100 && +v <= 100; },
        text: function (v) { return v === "-1" || v === "0" || v === "1"; },
        interactionType: function (v) {
            return ["true-false", "choice", "fill-in", "matching", "performance", "sequencing", "likert", "numeric"].indexOf(v) >= 0;
        },
        result: function (v) { return ["correct", "wrong", "unanticipated", "neutral"].indexOf(v) >= 0 || decimal.test(v); }
    };

    // element: [access ("r", "w" or "rw"), type for setting, initial value]
    var fixed = {
        "cmi._version": ["r", null, "3.4"],
        "cmi.core._children": ["r", null, "student_id,student_name,lesson_location,credit,lesson_status,entry,score,total_time,lesson_mode,exit,session_time"],
        "cmi.core.student_id": ["r", null, ""],
        "cmi.core.student_name": ["r", null, ""],
        "cmi.core.lesson_location": ["rw", "string255", ""],
        "cmi.core.credit": ["r", null, "credit"],
        "cmi.core.lesson_status": ["rw", "status", "not attempted"],
        "cmi.core.entry": ["r", null, "ab-initio"],
        "cmi.core.score._children": ["r", null, "raw,min,max"],
        "cmi.core.score.raw": ["rw", "score", ""],
        "cmi.core.score.min": ["rw", "score", ""],
        "cmi.core.score.max": ["rw", "score", ""],
        "cmi.core.total_time": ["r", null, "0000:00:00.00"],
        "cmi.core.lesson_mode": ["r", null, "normal"],
        "cmi.core.exit": ["w", "exit", ""],
        "cmi.core.session_time": ["w", "timespan", ""],
        "cmi.suspend_data": ["rw", "string4096", ""],
        "cmi.launch_data": ["r", null, ""],
        "cmi.comments": ["rw", "string4096", ""],
        "cmi.comments_from_lms": ["r", null, ""],
        "cmi.objectives._children": ["r", null, "id,score,status"],
        "cmi.objectives._count": ["r", null, null],
        "cmi.student_data._children": ["r", null, "mastery_score,max_time_allowed,time_limit_action"],
        "cmi.student_data.mastery_score": ["r", null, ""],
        "cmi.student_data.max_time_allowed": ["r", null, ""],
        "cmi.student_data.time_limit_action": ["r", null, ""],
        "cmi.student_preference._children": ["r", null, "audio,language,speed,text"],
        "cmi.student_preference.audio": ["rw", "audio", "0"],
        "cmi.student_preference.language": ["rw", "string255", ""],
        "cmi.student_preference.speed": ["rw", "speed", "0"],
        "cmi.student_preference.text": ["rw", "text", "0"],
        "cmi.interactions._children": ["r", null, "id,objectives,time,type,correct_responses,weighting,student_response,result,latency"],
        "cmi.interactions._count": ["r", null, null]
    };

    var objectiveFields = {
        "id": ["rw", "identifier", ""],
        "score._children": ["r", null, "raw,min,max"],
        "score.raw": ["rw", "score", ""],
        "score.min": ["rw", "score", ""],
        "score.max": ["rw", "score", ""],
        "status": ["rw", "objectiveStatus", "not attempted"]
    };

    var interactionFields = {
        "id": ["w", "identifier", ""],
        "objectives._count": ["r", null, null],
        "time": ["w", "time", ""],
        "type": ["w", "interactionType", ""],
        "correct_responses._count": ["r", null, null],
        "weighting": ["w", "decimal", ""],
        "student_response": ["w", "string255", ""],
        "result": ["w", "result", ""],
        "latency": ["w", "timespan", ""]
    };

    var values = {};
    var counts = {};
    var initialized = false;
    var finished = false;
    var lastError = "0";
    var reported = false;

    function count(array) {
        return counts[array] || 0;
    }

    /*
     * Finds the definition of an element: {def, arrays} where arrays lists [array name, index]
     * pairs the element is inside of, or {error} for an unknown element.
     */
    function lookup(element) {
        if (fixed.hasOwnProperty(element)) {
            return {def: fixed[element], arrays: []};
        }
        var m = /^cmi\.objectives\.(0|[1-9]\d*)\.(.+)$/.exec(element);
        if (m && objectiveFields.hasOwnProperty(m[2])) {
            return {def: objectiveFields[m[2]], arrays: [["cmi.objectives", +m[1]]]};
        }
        m = /^cmi\.interactions\.(0|[1-9]\d*)\.(.+)$/.exec(element);
        if (m) {
            var base = "cmi.interactions." + m[1];
            var arrays = [["cmi.interactions", +m[1]]];
            if (interactionFields.hasOwnProperty(m[2])) {
                return {def: interactionFields[m[2]], arrays: arrays};
            }
            var sub = /^(objectives)\.(0|[1-9]\d*)\.id$|^(correct_responses)\.(0|[1-9]\d*)\.pattern$/.exec(m[2]);
            if (sub) {
                arrays.push(sub[1] ? [base + ".objectives", +sub[2]] : [base + ".correct_responses", +sub[4]]);
                return {def: ["w", sub[1] ? "identifier" : "string255", ""], arrays: arrays};
            }
        }
        if (/\._children$/.test(element)) {
            return {error: "202"};
        }
        if (/\._count$/.test(element)) {
            return {error: "203"};
        }
        return {error: "401"};
    }

    function isEmptyParam(param) {
        return param === undefined || param === null || param === "";
    }

    function lessonCompleted() {
        var status = values.hasOwnProperty("cmi.core.lesson_status") ? values["cmi.core.lesson_status"] : "";
        return status === "completed" || status === "passed";
    }

    function reportCompletion() {
        if (!reported && lessonCompleted()) {
            reported = true;
            console.log("success");
        }
    }

    function LMSInitialize(param) {
        lastError = "0";
        if (!isEmptyParam(param)) {
            lastError = "201";
            return "false";
        }
        if (initialized || finished) {
            lastError = "101";
            return "false";
        }
        initialized = true;
        return "true";
    }

    function LMSFinish(param) {
        lastError = "0";
        if (!isEmptyParam(param)) {
            lastError = "201";
            return "false";
        }
        if (!initialized) {
            lastError = "301";
            return "false";
        }
        initialized = false;
        finished = true;
        reportCompletion();
        return "true";
    }

    function LMSGetValue(element) {
        lastError = "0";
        if (!initialized) {
            lastError = "301";
            return "";
        }
        element = isEmptyParam(element) ? "" : String(element);
        if (element === "") {
            lastError = "201";
            return "";
        }
        var found = lookup(element);
        if (found.error) {
            lastError = found.error;
            return "";
        }
        if (found.def[0] === "w") {
            lastError = "404";
            return "";
        }
        for (var i = 0; i < found.arrays.length; i++) {
            if (found.arrays[i][1] >= count(found.arrays[i][0])) {
                lastError = "201";
                return "";
            }
        }
        if (/\._count$/.test(element)) {
            return String(count(element.replace(/\._count$/, "")));
        }
        return values.hasOwnProperty(element) ? values[element] : found.def[2];
    }

    function LMSSetValue(element, value) {
        lastError = "0";
        if (!initialized) {
            lastError = "301";
            return "false";
        }
        element = isEmptyParam(element) ? "" : String(element);
        value = value === undefined || value === null ? "" : String(value);
        if (element === "") {
            lastError = "201";
            return "false";
        }
        var found = lookup(element);
        if (found.error) {
            // Keywords can never be set, even where they do not exist.
            lastError = /\._(children|count|version)$/.test(element) ? "402" : found.error;
            return "false";
        }
        if (/\._(children|count|version)$/.test(element)) {
            lastError = "402";
            return "false";
        }
        if (found.def[0] === "r") {
            lastError = "403";
            return "false";
        }
        // An array grows by one when its next free index is set.
        for (var i = 0; i < found.arrays.length; i++) {
            if (found.arrays[i][1] > count(found.arrays[i][0])) {
                lastError = "201";
                return "false";
            }
        }
        if (!types[found.def[1]](value)) {
            lastError = "405";
            return "false";
        }
        for (var j = 0; j < found.arrays.length; j++) {
            if (found.arrays[j][1] === count(found.arrays[j][0])) {
                counts[found.arrays[j][0]] = found.arrays[j][1] + 1;
            }
        }
        values[element] = value;
        if (element === "cmi.core.lesson_status") {
            reportCompletion();
        }
        return "true";
    }

    function LMSCommit(param) {
        lastError = "0";
        if (!isEmptyParam(param)) {
            lastError = "201";
            return "false";
        }
        if (!initialized) {
            lastError = "301";
            return "false";
        }
        return "true";
    }

    function LMSGetLastError() {
        return lastError;
    }

    function LMSGetErrorString(code) {
        return errorStrings.hasOwnProperty(String(code)) ? errorStrings[String(code)] : "";
    }

    function LMSGetDiagnostic(code) {
        return LMSGetErrorString(isEmptyParam(code) ? lastError : code);
    }

    window.API = {
        LMSInitialize: LMSInitialize,
        LMSFinish: LMSFinish,
        LMSGetValue: LMSGetValue,
        LMSSetValue: LMSSetValue,
        LMSCommit: LMSCommit,
        LMSGetLastError: LMSGetLastError,
        LMSGetErrorString: LMSGetErrorString,
        LMSGetDiagnostic: LMSGetDiagnostic
    };
})(window);
