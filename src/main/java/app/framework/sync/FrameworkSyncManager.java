/*
 * Drives the start-up sync as a chain of asynchronous requests, each step started from the
 * previous step's success callback. ensureLicense registers the device if needed, verifyDevice
 * derives the device key and fetches tokens, downloadCurriculum walks the grade levels from index
 * 0, and checkFrameworkVersion finally re-downloads framework files when they are outdated. The
 * shared online flag picks between remote and school-server sources and decides which steps run at
 * all.
 */
package app.framework.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.api.RemoteApi;
import app.content.download.ContentDownloadCtrl;
import auth.UpdateStep;

import core.client.security.key.device.DeviceKeyGenerator;

import com.drabetec.bukiphone.activities.LaunchActivity;
import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.ResponseHandler;
import com.drabetec.bukiphone.services.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages syncing with framework files. 
 */
public class FrameworkSyncManager implements UpdateStep {
	
	/**
	 * Package-visible so the curriculum handlers log under the same tag.
	 */
	final String logTag = FrameworkSyncManager.class.getName();

	/**
	 * Requests the whole framework package; the outcome is only logged and no further step is
	 * started from here.
	 */
	public void downloadFrameworkFiles(){
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		
		// offline modda eger okulda server acik ise oradan indirecek
		if( BukiConstants.IS_ONLINE ){
			postParams.put("useSchoolServer", "false");
			postParams.put("useSchoolServerOnFailure", BukiConstants.USE_SCHOOL_SERVER_AS_FAILSAFE.toString() );
		}else{
			postParams.put("useSchoolServer", BukiConstants.USE_SCHOOL_SERVER_AS_FAILSAFE.toString());
			postParams.put("useSchoolServerOnFailure", "false" );
		}
		
		ContentDownloadCtrl remoteApi = new ContentDownloadCtrl();
		remoteApi.downloadFramework(postParams, new ResponseHandler<String>() {			
			@Override
			public void onSuccess(String response) {
				Log.e(logTag, "Framework files are downloaded successfully");
			}
			
			@Override
			public void onFailure(int statusCode, String errorResponse) {
				Log.d(logTag, "Framework files could not be downloaded. (" + errorResponse+")");
			}
			
			@Override
			public void onProgress(int totalSize, int progress) {}
		});		
		
	}
	
	/**
	 * Obtains new OAuth tokens with the client credentials and, on success, starts the curriculum
	 * sync at the first grade. Offline, nothing is requested and the chain stops here.
	 */
	public void fetchAccessTokens(){
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("clientId", BukiConstants.CLIENT_ID);
		postParams.put("clientSecret",BukiConstants.CLIENT_SECRET);
		
		if( BukiConstants.IS_ONLINE ){
			ContentDownloadCtrl remoteApi = new ContentDownloadCtrl();
			remoteApi.fetchOAuthCredentials(postParams, new ResponseHandler<JSONObject>() {
				
				@Override
				public void onSuccess( JSONObject response ) {
					
					// If either key is missing, the JSONException is logged and the curriculum
					// sync is not started; the access token may already have been replaced.
					try {
						BukiConstants.ACCESS_TOKEN = response.getString("access_token");
						BukiConstants.REFRESH_TOKEN = response.getString("refresh_token");
						//Goes to next step
						downloadCurriculum(0);
					} catch (JSONException e) {
						Log.e(logTag, "JSon Exception", e);
					}
				}
				
				@Override
				public void onFailure( int statusCode, String errorResponse) {
					Log.e(logTag, "Hata oluştu ("+ errorResponse +")");
					// A status code of zero switches the shared flag to offline for every later
					// step; no retry or next step follows.
					if( statusCode == 0 ){
						BukiConstants.IS_ONLINE = false;						
					}
				}
				
				@Override
				public void onProgress(int totalSize, int progress) {}
			});
		}
	}
	
	/**
	 * Builds the device key from the device id and MAC address and reads the stored key. It then
	 * either refreshes tokens or, when no client id is set, wipes the app's root directory and
	 * restarts the app.
	 */
	public void verifyDevice(){
				
		try {
			String testString = Utils.getDeviceId();
			String macAddress = Utils.getMacAddress();
			BukiConstants.DEVICE_KEY = DeviceKeyGenerator.generateKey(testString, macAddress);
			FileUtils.readKey();
			if (BukiConstants.CLIENT_ID == null) {
				//deleteLicense
				FileUtils.cleanDirectory(new File(BukiConstants.ROOT_FILE_PATH));
				// A relaunch of the launch activity is scheduled 100 ms ahead before the process
				// exits; FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
				// request code.
				Intent INTENT = new Intent(App.getAppContext(),LaunchActivity.class);
				PendingIntent PENDINGINTENT = PendingIntent.getActivity(App.getAppContext(), 123456, INTENT,	PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager MANAGER = (AlarmManager) App.getAppContext().getSystemService(Context.ALARM_SERVICE);
				MANAGER.set(AlarmManager.RTC, System.currentTimeMillis() + 100, PENDINGINTENT);
				System.exit(0);
			}
			
			// yeni access tokeni aliyoruz
			fetchAccessTokens();
			
		} catch (Exception e) {
			// Any failure, including in key generation or reading the key, is only logged and ends
			// the chain.
			Log.e(logTag, e.getMessage());
		}
	}
	
	
	/**
	 * gradeIndex must lie within the grade level array or the lookup throws. Without a local
	 * database the grade's zip is fetched directly. With one, its MD5 goes to a checksum handler
	 * online, while offline the remaining grades are skipped.
	 */
	public void downloadCurriculum( final int gradeIndex ){

		RemoteApi remoteApi = new ContentDownloadCtrl();

		final String currentGradeLevel = BukiConstants.GRADE_LEVELS[gradeIndex];
		final String curriculumDbPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.CURRICULUM_DB_PATH + currentGradeLevel + ".db";
		final File curriculumDb = new File(curriculumDbPath);
		
		// daha önce indirilmiş ise md5 bilgisini alip kontrol edecegiz
		if( ! curriculumDb.exists() ){
			
			// get directly the zip file since there is not a db file
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("gradeLevel",  currentGradeLevel );
			postParams.put("zip",  "true" );
			if( BukiConstants.IS_ONLINE ){
				postParams.put("useSchoolServer", "false");
				postParams.put("useSchoolServerOnFailure", BukiConstants.USE_SCHOOL_SERVER_AS_FAILSAFE.toString() );
			}else{
				postParams.put("useSchoolServer", BukiConstants.USE_SCHOOL_SERVER_AS_FAILSAFE.toString());
				postParams.put("useSchoolServerOnFailure", "false" );
			}
			
			remoteApi.downloadFile( postParams, new ResponseHandler<File>() {			
				@Override
				public void onSuccess(File response) {
					Log.v(logTag, "Curriculum file downloaded to: " +response.getAbsolutePath());
					// Same advance rule as the checksum path: after the last index the framework
					// check runs, otherwise the next grade.
					if (gradeIndex + 1 == BukiConstants.GRADE_LEVELS.length)
						checkFrameworkVersion("framework");
					else
						downloadCurriculum( gradeIndex + 1 );
				}
				
				@Override
				public void onFailure(int statusCode, String errorResponse) {
					// A failed download stops the chain: later grades and the framework check are
					// not reached.
					Log.e(logTag, statusCode + " " + errorResponse );
					//TODO error handling
				}
				
				@Override
				public void onProgress(int totalSize, int progress) {}
			});
			
		}else
		{
			// md5 create
			String md5String = Utils.getMD5String ( curriculumDbPath );
			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("gradeLevel",  currentGradeLevel );
			postParams.put("zip",  "true" );
			
			if( BukiConstants.IS_ONLINE ){
				postParams.put("useSchoolServer", "false");
				postParams.put("useSchoolServerOnFailure", BukiConstants.USE_SCHOOL_SERVER_AS_FAILSAFE.toString() );
			}else{
				postParams.put("useSchoolServer", BukiConstants.USE_SCHOOL_SERVER_AS_FAILSAFE.toString());
				postParams.put("useSchoolServerOnFailure", "false" );
			}
			
			// if online check db md5 and download given curriculum again
			// else go to the framework check
			if( BukiConstants.IS_ONLINE ){
				// The handler gets this request map and the remote API so it can reuse them for
				// the download on a checksum mismatch.
				remoteApi.fetchCurriculumChecksum(postParams, new CurriculumCheckHandler(
					this, md5String, remoteApi, postParams, gradeIndex
				));
			}else{
				checkFrameworkVersion("framework");
			}
		}
	}
	
	/**
	 * Online, fetches the four framework versions for the module code and downloads the framework
	 * when any local version is lower or no local version file exists. Offline, it only reads the
	 * local version file and checks the versioned files on disk.
	 */
	public void checkFrameworkVersion( final String moduleCode ){
		
		//obtain the framework versions
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("code", moduleCode );		
		if (BukiConstants.IS_ONLINE){
			ContentDownloadCtrl remoteApi = new ContentDownloadCtrl();
			remoteApi.fetchPlayerVersions(postParams, new ResponseHandler<JSONObject>() {
				
				@Override
				public void onSuccess( JSONObject response ) {
					try {
						String newExternalVersion = response.getString("ExternalWidgetFrameworkVersion");
						String newWidgetVersion = response.getString("WidgetFrameworkVersion");
						String newPageVersion = response.getString("PageFrameworkVersion");
						String newQAVersion = response.getString("QAFrameworkVersion");					
						
						String requestedFileAddress = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH
								 + BukiConstants.FRAMEWORK_PATH+"version.json";
						File file = new File(requestedFileAddress);
						if (file.exists()) {
							try {
								String frameworkInfo =  FileUtils.readExamInfo(requestedFileAddress);
								JSONObject versionObject = new JSONObject(frameworkInfo);
								final String currentExternalVersion = versionObject.getString("ExternalWidgetFrameworkVersion");
								String currentPageVersion = versionObject.getString("PageFrameworkVersion");
								String currentWidgetVersion = versionObject.getString("WidgetFrameworkVersion");
								String currentQAVersion = versionObject.getString("QAFrameworkVersion");
								
								// Versions are compared as integers, one component at a time; for
								// example, local widget 3 against server 4 gives 3 < 4, so the
								// whole framework is downloaded even if the other three match.
								if (Integer.parseInt(currentExternalVersion)
										< Integer.parseInt(newExternalVersion)
										|| Integer.parseInt(currentWidgetVersion)
											< Integer.parseInt(newWidgetVersion) 
										|| Integer.parseInt(currentPageVersion)
											< Integer.parseInt(newPageVersion)
										|| Integer.parseInt(currentQAVersion)
											< Integer.parseInt(newQAVersion))
								{
									downloadFrameworkFiles();
								}
								
							} catch (IOException e) {
								Log.e(logTag, e.getMessage());
							}
						}else{
							
							// no local version info: clear the player files and download the framework again
							FileUtils.deleteDir(new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH));
							downloadFrameworkFiles();
						}
						
						
					} catch (JSONException e) {
						// A missing version key in the server reply, or a bad local version file,
						// ends the step with a log entry and no download.
						Log.e(logTag, "isFrameworkUpdated"+ e.getMessage());
					}
				}
				
				@Override
				public void onFailure(int statusCode, String errorResponse) {
					Log.e(logTag, "isFrameworkUpdated"+ errorResponse );
					
					// check the locally available framework files one after another
					String frameworkAddress = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH + BukiConstants.WIDGET_FRAMEWORK_PATH;
					// The four framework folders are checked in order, each only if the previous
					// one has both .sco files; these paths carry no version suffix, unlike the
					// offline branch.
					if( hasScoFiles(frameworkAddress) ){
						frameworkAddress = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH + BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH;						
						if( hasScoFiles(frameworkAddress) ){
							frameworkAddress = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH + BukiConstants.PAGE_FRAMEWORK_PATH;				
							if( hasScoFiles(frameworkAddress) ){
								frameworkAddress = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH + BukiConstants.QA_FRAMEWORK_PATH;
								hasScoFiles(frameworkAddress);
							}
						}
					}					
				}
				
				@Override
				public void onProgress(int totalSize, int progress) {}
			});
		}else
		{	
			//očitajmo version tog fajla
			String requestedFileAddress = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH
					 + BukiConstants.FRAMEWORK_PATH+"version.json";
			File file = new File(requestedFileAddress);
			
			if(file.exists()){
				try {
					String frameworkInfo =  FileUtils.readExamInfo(requestedFileAddress);
					JSONObject versionObject = new JSONObject(frameworkInfo);					
					// Here each path ends in the version recorded in the local file, so only the
					// installed versions are checked.
					String frameworkAddress = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH+ BukiConstants.WIDGET_FRAMEWORK_PATH
							+ versionObject.getString("WidgetFrameworkVersion");
					
					if( hasScoFiles(frameworkAddress) 
						&& hasScoFiles(BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH+ BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH
								+ versionObject.getString("ExternalWidgetFrameworkVersion"))
						&& hasScoFiles(BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH+ BukiConstants.PAGE_FRAMEWORK_PATH
								+ versionObject.getString("PageFrameworkVersion"))
					)
					{
						hasScoFiles(BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH+ BukiConstants.QA_FRAMEWORK_PATH
								+ versionObject.getString("QAFrameworkVersion"));
					}
				} catch (IOException | JSONException e) {
					Log.e(logTag, e.getMessage());
				}				
			}
		}
		
	}

	/**
	 * Returns true only when both frameworkAddress plus _data.sco and frameworkAddress plus
	 * _head.sco exist; the suffix is appended with no separator, so an address ending in widget3
	 * looks for widget3_data.sco.
	 */
	public boolean hasScoFiles(String frameworkAddress) {
		String filePath = frameworkAddress + "_data.sco";
		if( new File(filePath).exists() ){
			filePath = frameworkAddress + "_head.sco";
			if( new File(filePath).exists() )
				return true;
		}
		return false;
	}

	/**
	 * Entry point of the chain. With a license file present it goes straight to verifyDevice;
	 * without one it registers the device online first, and offline it only logs and stops.
	 */
	@Override
	public void ensureLicense() {		
		File file = new File(BukiConstants.ROOT_FILE_PATH+BukiConstants.LICENSE_KEY_FILE_NAME);

		if(!file.exists()){
			if(BukiConstants.IS_ONLINE){
				
				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("principalName",Utils.getDeviceId());
				postParams.put("sid", "123456");
				postParams.put("hostName",Utils.getDeviceId());
				postParams.put("macAddress",  Utils.getMacAddress());
				postParams.put("OSName","Android "+ android.os.Build.VERSION.SDK_INT);
				postParams.put("OSVersion", android.os.Build.VERSION.RELEASE);
				postParams.put("product", BukiConstants.APP_NAME);
				
				ContentDownloadCtrl remoteApi = new ContentDownloadCtrl();
				remoteApi.submitFeedback(postParams, new ResponseHandler<String>() {
					
					@Override
					public void onSuccess( String response ) {
						Log.v(logTag, "Result: "+ response);
						// Device verification starts only after registration succeeds; a failure
						// is logged and ends the chain.
						verifyDevice();
					}					
					
					@Override
					public void onFailure( int statusCode, String errorResponse) {
						Log.e(logTag, "Hata oluştu ("+ errorResponse +")");
					}
					
					@Override
					public void onProgress(int totalSize, int progress) {}
				});
				
			}else{
				Log.e(logTag,"No Internet: Offline");
			}
		}else{
			verifyDevice();
		}
	}
}
