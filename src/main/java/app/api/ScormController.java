/*
 * Declares how SCORM records are listed, saved, looked up, checked, updated and uploaded, the
 * upload answering through a string response handler.
 */
package app.api;

import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import java.util.List;

public interface ScormController {
    public List<Scorm> getAllScorm();

    public void saveScorm(Scorm scorm);

    public void uploadScorm(Scorm scorm, ResponseHandler<String> handler);

    public boolean hasScorm(String scormId);

    public Scorm getScorm(String scormId);

    public void updateScorm(Scorm scorm);
}
