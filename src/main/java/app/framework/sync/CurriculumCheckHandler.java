/*
 * Handles the server's checksum reply for one grade's curriculum database within the manager's
 * grade-by-grade sync chain. A match, a missing local MD5 or a failed request advances the chain
 * at once. A mismatch re-downloads the grade through a download handler that advances once the
 * file arrives.
 */
package app.framework.sync;

import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import app.api.RemoteApi;

import java.util.HashMap;

class CurriculumCheckHandler implements ResponseHandler<String>{
	
	final FrameworkSyncManager syncManager;
	final String md5String;
	final RemoteApi remoteApi;
	final HashMap params;
	final int gradeIndex;
	
	CurriculumCheckHandler(
		FrameworkSyncManager syncManager, String md5String,
		RemoteApi remoteApi, HashMap params, int gradeIndex
	){
		this.syncManager = syncManager;
		this.md5String = md5String;
		this.remoteApi = remoteApi;
		this.params = params;
		this.gradeIndex = gradeIndex;
	}
	
	@Override
	public void onSuccess( String response ) {
		if( md5String == null || md5String.equalsIgnoreCase(response) ){

			// Example: with three grade levels, index 2 gives 3, which equals the length, so the
			// framework check runs; index 0 moves on to grade 1.
			if (gradeIndex+1 == BukiConstants.GRADE_LEVELS.length)
				syncManager.checkFrameworkVersion("framework");
			else
				syncManager.downloadCurriculum( gradeIndex + 1);
				
		}else{
				remoteApi.downloadFile( params, new CurriculumDownloadHandler(this) );
		}
	}
	
	@Override
	public void onFailure( int statusCode, String errorResponse) {
		if (gradeIndex+1 == BukiConstants.GRADE_LEVELS.length)
			syncManager.checkFrameworkVersion("framework");
		else
			syncManager.downloadCurriculum( gradeIndex + 1);
	}
	
	@Override
	public void onProgress(int totalSize, int progress) {}
}
