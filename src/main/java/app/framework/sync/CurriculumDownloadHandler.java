/*
 * Continues the curriculum sync after a grade's database has been re-downloaded, reaching the
 * manager, log tag and grade index through the checksum handler that created it.
 */
package app.framework.sync;

import android.util.Log;

import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import java.io.File;

class CurriculumDownloadHandler implements ResponseHandler<File>{
	final CurriculumCheckHandler checkHandler;
	
	CurriculumDownloadHandler(
		CurriculumCheckHandler checkHandler
	){
		this.checkHandler = checkHandler;
	}
	
	@Override
	public void onSuccess(File response) {
		Log.v(checkHandler.syncManager.logTag, "Curriculum file downloaded to: " +response.getAbsolutePath());
		// Advances to the next grade, or to the framework check after the last; a failed download
		// only logs, so the chain goes no further.
		if (checkHandler.gradeIndex + 1 == BukiConstants.GRADE_LEVELS.length)
			checkHandler.syncManager.checkFrameworkVersion("framework");
		else
			checkHandler.syncManager.downloadCurriculum( checkHandler.gradeIndex + 1 );
	}
	
	@Override
	public void onFailure(int statusCode, String errorResponse) {
		Log.e(checkHandler.syncManager.logTag, statusCode + " " + errorResponse );
		//TODO error handling
	}
	
	@Override
	public void onProgress(int totalSize, int progress) {}
}
