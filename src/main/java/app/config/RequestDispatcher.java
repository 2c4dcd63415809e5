/*
 * Serves local app content: dispatch picks a source from the first path element and returns a
 * ContentResponse, or null when nothing matches or a read fails. Packaged resources are looked up
 * in a head index, cached per folder through CacheUtil, that maps a resource path to an offset and
 * size inside a matching _data.sco file, and those bytes are decrypted before serving. Audio is
 * decrypted once into a temp file and served by byte range, mp4 video is streamed through
 * ChunkedFileStream using chunk offsets read from the data file, and other repository resources
 * are decrypted by StreamDecryptTask on a thread pool into a pipe that the response reads. Plain
 * player files are opened only after withinFolder confines them to the player folder, and a few
 * names come from the app assets.
 */
package app.config;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.net.BaseContentServer;
import app.net.response.ContentResponse;
import app.net.response.Status;
import app.mime.MimeTypes;
import app.stream.ChunkedFileStream;

import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.HeadSco;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.EncryptionUtils;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.Utils;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;
import com.drabetec.common.util.ConstrainedInputStream;
import org.apache.commons.lang3.ArrayUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-instance state, since the constructor discards its context; every lookup goes
 * through static helpers and the CacheUtil singleton.
 */
public class RequestDispatcher {

	static String logTag = "ReqDispatcher";

	public RequestDispatcher(WeakReference<Context> ctx) {

	}

	/**
	 * Element 0 of path selects a branch and element 1 is the resource path inside it; getParams
	 * and postBody are never read. The result is null when no branch matches, when a head entry is
	 * missing, or when a caught I/O error occurs, so callers must handle null.
	 * NumberFormatException from a malformed head entry is not caught and propagates to the
	 * caller.
	 */
	public ContentResponse dispatch(List<String> path,
			Map<String, String> getParams, String postBody,
			Map<String, String> headers) {
		ContentResponse response = null;
		if (path.size() > 0) {
			String resourceFolder = path.get(0);
			// Example: element 1 "RICHBOOKEXPORT/42/book/res/a.png" splits into [RICHBOOKEXPORT,
			// 42, book, res, a.png], which gives ID 42, parent folder book and resource folder
			// res.
			if (resourceFolder.equalsIgnoreCase("RICHBOOKEXPORT")) {
				if (path.size() > 1) {
					String resourcePath = "";
					try {
						String fullPath = path.get(1);
						String resourceFnameSplit[] = fullPath.split("/");
						// segments 1 to 3 are read below
						if (resourceFnameSplit.length < 4) {
							return null;
						}

						String resourceFolderID = resourceFnameSplit[1];
						String parentFolder = resourceFnameSplit[2];
						// Overwrites the branch name, so from here on resourceFolder holds the
						// third slash-separated segment.
						resourceFolder = resourceFnameSplit[3];

						// replaceFirst treats the ID as a regular expression and removes its first
						// match anywhere in the path. In the example this leaves
						// "RICHBOOKEXPORT//book/res/a.png", and the next line collapses it to
						// "RICHBOOKEXPORT/book/res/a.png".
						resourcePath = fullPath.replaceFirst(resourceFolderID,
								"");
						resourcePath = resourcePath.replace("//", "/");

						// The cache key is the parent folder alone, not the ID, so two IDs that
						// share a parent folder name share one head map.
						HashMap<String, HeadSco> headScos = CacheUtil
								.getInstance().getContentHeadScoCache()
								.get(parentFolder);
						if (headScos == null) {
							// On a cache miss the head file is read from
							// ID/parent/resourceFolder/parent_head.sco under the repository root.
							// It is then stored in the cache so later requests skip this read.
							headScos = FileUtils
									.readHeadSco(new File(
											BukiConstants.ROOT_FILE_PATH
													+ BukiConstants.REPOSITORY_PATH
													+ resourceFolderID
													+ File.separator
													+ parentFolder
													+ File.separator
													+ resourceFolder
													+ File.separator
													+ parentFolder
													+ "_head.sco"));
							CacheUtil.getInstance().getContentHeadScoCache()
									.put(parentFolder, headScos);
						}
						int offset = 0;
						int size = 0;
						File dataFile;
						HeadSco headSco;
						InputStream is;

						// Head keys use the REPOSITORY form of the path; the example becomes
						// "REPOSITORY/book/res/a.png".
						String resoucePath = resourcePath.replace(
								"RICHBOOKEXPORT", "REPOSITORY");
						resoucePath = resoucePath.replace("//", "/");
						headSco = headScos.get(resoucePath);
						if (headSco == null) {
							return null;
						}
						// The MIME type, which is derived from the path's extension, picks one of
						// the three serving branches below.
						String mimeType = MimeTypes.getMimeType(resourcePath);
						// Offset and size are stored as strings and locate the encrypted slice of
						// this resource inside the data file.
						offset = Integer.parseInt(headSco.getOffset());
						size = Integer.parseInt(headSco.getSize());

						// The data file sits beside the head file and has the same base name with
						// a _data.sco suffix.
						dataFile = new File(BukiConstants.ROOT_FILE_PATH
								+ BukiConstants.REPOSITORY_PATH
								+ resourceFolderID + File.separator
								+ parentFolder + File.separator
								+ resourceFolder + File.separator
								+ parentFolder + "_data.sco");
						
						Log.d(logTag, "mime type"+mimeType);

						if (mimeType.equalsIgnoreCase("audio/mpeg")) {
							// audio is decrypted once into a temp file and served from there
							File resourcesFile = null;
							// The temp file name is a hash of the REPOSITORY path, so repeated
							// requests for the same resource reuse the file that was decrypted the
							// first time.
							String tempHashFileName = Utils
									.hashFileName(resoucePath);
							resourcesFile = new File(
									BukiConstants.ROOT_FILE_PATH
											+ BukiConstants.TEMP_DOWNLOAD_PATH
											+ File.separator + tempHashFileName);
							if (!resourcesFile.exists()) {
								// The buffer holds exactly the encrypted slice, which is read with
								// one skip to the offset and one read.
								byte encryptedBytes[] = new byte[size];
								is = new BufferedInputStream(
										new FileInputStream(dataFile));
								is.skip(offset);
								is.read(encryptedBytes, 0, size);
								is.close();

								if (!resourcesFile.getParentFile().exists()) {
									resourcesFile.getParentFile().mkdirs();
								}
								// The whole slice is decrypted in memory before anything is
								// written to disk.
								byte decryptedBytes[] = (EncryptionUtils
										.getInstance(BukiConstants.AO_IV,
												BukiConstants.AO_KEY))
										.decryptBytes(encryptedBytes);
								// written aside and moved in whole, so no request reads a partly written file
								File partFile = File.createTempFile(tempHashFileName, null,
										resourcesFile.getParentFile());
								FileOutputStream fos = new FileOutputStream(
										partFile);
								fos.write(decryptedBytes);
								fos.flush();
								fos.close();
								// The rename makes the complete file appear under the name that
								// the exists check above looks for.
								partFile.renameTo(resourcesFile);
							}

							// The header is looked up under the lowercase key "range" only.
							String rangeHeader = headers.get("range");
							InputStream inputStream = new FileInputStream(
									resourcesFile);
							long contentLen = resourcesFile.length();
							long bytesToSkip = 0;
							if (rangeHeader != null && !rangeHeader.equals(null)) {
								// With a file length of 1000, "bytes=100-199" gives start 100, end
								// 200 and length 100. "bytes=100-" splits to [100] because split
								// drops trailing empty strings, so the end stays 1000 and the
								// length is 900.
								String seekBytes[] = rangeHeader.replace(
										"bytes=", "").split("-");
								long startBytes = Long
										.parseLong(seekBytes[0]);
								long endBytes = resourcesFile.length();
								if (seekBytes.length > 1
										&& !seekBytes[1].isEmpty()) {
									endBytes = Long.parseLong(seekBytes[1]) + 1;
								}
								contentLen = (endBytes) - startBytes;
								bytesToSkip = startBytes;
								// Skipping on the file stream makes the body begin at the
								// requested start byte.
								inputStream.skip(startBytes);
								response = ContentResponse.newFixedLengthResponse(
										Status.PARTIAL_CONTENT, mimeType,
										inputStream, contentLen);
							} else {
								// With no range the whole file is sent, and the Content-Range
								// header below becomes 0 to length-1.
								response = ContentResponse
										.newFixedLengthResponse(Status.PARTIAL_CONTENT, mimeType,
												inputStream, resourcesFile.length());
								bytesToSkip = 0;
							}

							response.addHeader("Accept-Ranges", "bytes");
							// The last byte is start plus length minus one; the example range
							// 100-199 gives "bytes 100-199/1000".
							response.addHeader(
									"Content-Range",
									"bytes "
											+ bytesToSkip
											+ "-"
											+ ((bytesToSkip + contentLen) - 1)
											+ "/"
											+ resourcesFile.length());
							response.addHeader("Cache-Control",
									"public,max-age=3600,public");
							// The ETag is the last path segment, for example "a.mp3".
							response.addHeader("ETag", resoucePath.substring(resoucePath.lastIndexOf("/") + 1));
							response.addHeader("Connection", "keep-alive");

						} else if (mimeType.equalsIgnoreCase("video/mp4")) {
							long contentLen = 0;
							// the head entry without extension lists the chunk offsets of the encrypted video
							HeadSco aoSco = headScos.get(resoucePath
							.split("\\.")[0]);
							int aoOffset = Integer.parseInt(aoSco.getOffset());
							int aoSize = Integer.parseInt(aoSco.getSize());

							byte encrAoByte[] = new byte[aoSize];
							InputStream indexStream = new BufferedInputStream(
									new FileInputStream(dataFile));
							indexStream.skip(aoOffset);
							indexStream.read(encrAoByte, 0, aoSize);
							indexStream.close();

							// These bytes are read as text without decryption and are split on
							// commas. The last element is then dropped, so "0,4096,8192" yields
							// [0, 4096]. A trailing comma adds no element because split drops
							// trailing empties.
							String offsetArray[] = new String(encrAoByte)
									.split(",");
							offsetArray = ArrayUtils.remove(offsetArray,
									offsetArray.length - 1);
							int offsetInt[] = new int[offsetArray.length];
							int iterator = 0;

							for (String item : offsetArray) {
								// Any non-numeric entry throws NumberFormatException, which is not
								// caught here.
								offsetInt[iterator] = Integer
										.parseInt(item);
								iterator++;
							}

							String rangeHeader = headers.get("range");
							contentLen = size;
							long bytesToSkip = 0;
							if (rangeHeader != null
									&& !rangeHeader.equals(null)) {
								Log.e(logTag, rangeHeader);
							
								String seekBytes[] = rangeHeader.replace(
										"bytes=", "").split("-");
								// Lengths are measured against the encrypted size from the head.
								// With size 1000, "bytes=200-" gives length 800 and end 999, while
								// "bytes=200-499" gives end 499 and length 300.
								long startBytes = Long
										.parseLong(seekBytes[0]);
								contentLen = size - startBytes;
								long endBytes = startBytes
										+ contentLen - 1;

								if (seekBytes.length > 1
										&& !seekBytes[1].isEmpty()) {
									endBytes = Long
											.parseLong(seekBytes[1]);
									contentLen = (endBytes + 1)
											- startBytes;
								}
								bytesToSkip = startBytes;

							} else {
								
								contentLen = size;
								bytesToSkip = 0;
							}

							// The start position is passed to ChunkedFileStream together with the
							// chunk offsets and the slice location, instead of being skipped on a
							// raw stream here.
							ChunkedFileStream stream = new ChunkedFileStream(
									dataFile, offsetInt, offset, size,
									bytesToSkip);
							response = ContentResponse.newFixedLengthResponse(
									Status.PARTIAL_CONTENT, mimeType,
									stream, contentLen);

							response.addHeader("Connection", "keep-alive");
							// The total reported is the head size, for example "bytes
							// 200-499/1000".
							response.addHeader("Content-Range", "bytes "
									+ bytesToSkip + "-"
									+ (bytesToSkip + contentLen - 1) + "/"
									+ size);
							response.addHeader("ETag", resoucePath.substring(resoucePath.lastIndexOf("/") + 1));
							response.addHeader("Accept-Ranges", "bytes");
						} else {
							// other resources are decrypted in the background into a pipe
							PipedOutputStream outputStream = new PipedOutputStream();
							PipedInputStream inputStream = new PipedInputStream(
									outputStream);
							DecryptJob decryptJob = new DecryptJob();
							decryptJob.file = dataFile;
							decryptJob.size = size;
							decryptJob.offset = offset;
							decryptJob.pipe = outputStream;
							new StreamDecryptTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, decryptJob);

							if (mimeType.equalsIgnoreCase("video/mp4")) {
								response = ContentResponse.newChunkedResponse(
										Status.PARTIAL_CONTENT, mimeType,
										inputStream);
								response.setChunkedTransfer(true);
								response.addHeader("Accept-Ranges", "bytes");
								response.addHeader("Content-Disposition",
										"inline;filename=\"" + resoucePath.substring(resoucePath.lastIndexOf("/") + 1) + "\"");
								response.addHeader("Content-Range", "bytes 0-" + (size - 1) + "/" + size);
								response.addHeader("Cache-Control",
										"public,max-age=3600,public");
								response.addHeader("ETag", resoucePath.substring(resoucePath.lastIndexOf("/") + 1));
								response.addHeader("Content-Length", "" + size);
								response.addHeader("Connection", "keep-alive");
								SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
								Calendar expires = Calendar.getInstance();
								Calendar now = Calendar.getInstance();
								expires.add(Calendar.WEEK_OF_YEAR, 1);
								response.addHeader("Expires", format.format(expires.getTime()));
								response.addHeader("Last-Modified", format.format(now.getTime()));
								response.addHeader("content-type", mimeType);
								return response;
							} else {
								// These resources are sent with chunked transfer and status 200,
								// without a Content-Length.
								response = ContentResponse.newChunkedResponse(Status.OK,
										mimeType, inputStream);
							}
							// Declares that range requests are not honoured for piped resources.
							response.addHeader("Accept-Ranges", "none");
							response.addHeader("Content-Type", mimeType);
						}

					} catch (FileNotFoundException e) {
						Log.e(logTag, e.getMessage());
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
				}

			} else if (resourceFolder
					.equalsIgnoreCase("PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK")) {
				String relativePath = "";
				if (path.size() > 1) {
					try {
						String fullPath = path.get(1);
						// replaceAll uses the prefix as a regex; parentFolderName is the first
						// segment after it, such as "Main.js" for ".../WIDGETFRAMEWORK/Main.js".
						String resoucePath = fullPath.replaceAll(
								"PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK/", "");
						String parentFolderName = resoucePath.split("/")[0];
						// These two names are plain files on disk; the request path is appended to
						// the player folder with "PAGES/" removed.
						if (parentFolderName.equalsIgnoreCase("version.js")
								|| parentFolderName.equalsIgnoreCase("Main.js")) {
							relativePath = fullPath;
							String mimeType = MimeTypes.getMimeType(relativePath);
							String filePath = BukiConstants.ROOT_FILE_PATH
									+ BukiConstants.PLAYER_PATH + relativePath;
							filePath = filePath.replace("PAGES/", "");
							// A path that resolves outside the player folder throws
							// FileNotFoundException, which is caught below and leaves the response
							// null.
							File file = withinFolder(BukiConstants.ROOT_FILE_PATH
									+ BukiConstants.PLAYER_PATH, new File(filePath));
							InputStream inputStream = new FileInputStream(file);
							long size = file.length();
							response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType,
									inputStream, size);
							response.addHeader("content-length", "" + size);
							response.addHeader("content-type", mimeType);
						} else {

							String resoucePath1 = fullPath.replaceAll(
									"PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK/", "");
							// Head keys are prefixed with the framework path, and the head and
							// data files are named after the first segment below that prefix.
							String resoucePath2 = BukiConstants.WIDGET_FRAMEWORK_PATH
									+ resoucePath1;
							// This cache is shared by every framework branch, and the
							// framework-path prefix in each key keeps their entries apart.
							HashMap<String, HeadSco> headScos = CacheUtil
									.getInstance().getWidgetFrameworkHeadScoCache()
									.get(BukiConstants.WIDGET_FRAMEWORK_PATH + parentFolderName);
							if (headScos == null) {
								headScos = FileUtils
										.readHeadSco(new File(
												BukiConstants.ROOT_FILE_PATH
														+ BukiConstants.PLAYER_PATH
														+ BukiConstants.WIDGET_FRAMEWORK_PATH
														+ parentFolderName
														+ "_head.sco"));
								CacheUtil.getInstance().getWidgetFrameworkHeadScoCache()
										.put(BukiConstants.WIDGET_FRAMEWORK_PATH + parentFolderName,
												headScos);
							}
							// A resource with no head entry yields null.
							HeadSco headSco = headScos.get(resoucePath2);
							if (headSco == null) {
								return null;
							}
							int offset = Integer.parseInt(headSco.getOffset());
							int size = Integer.parseInt(headSco.getSize());
							byte bytes[] = new byte[size];
							File widgetFile = new File(BukiConstants.ROOT_FILE_PATH
									+ BukiConstants.PLAYER_PATH
									+ BukiConstants.WIDGET_FRAMEWORK_PATH
									+ parentFolderName + "_data.sco");

							InputStream inputStream = new BufferedInputStream(
									new FileInputStream(widgetFile));
							inputStream.skip(offset);
							inputStream.read(bytes, 0, size);
							inputStream.close();

							// Unlike the repository branch, the decrypted bytes are served with
							// their own length, which may differ from the encrypted size.
							bytes = EncryptionUtils.getInstance(BukiConstants.AO_IV,
									BukiConstants.AO_KEY).decryptBytes(bytes);
							InputStream bis = new BufferedInputStream(
									new ByteArrayInputStream(bytes), 2048);
							int resourceSize = bytes.length;
							String mimeType = MimeTypes.getMimeType(fullPath);
							response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType, bis,
									resourceSize);
							response.addHeader("content-length", "" + resourceSize);
							response.addHeader("content-type", mimeType);
						}
					} catch (FileNotFoundException e) {
						Log.e(logTag, e.getMessage());
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
				}

			} else if (resourceFolder
					.equalsIgnoreCase("PAGES/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK")) {
				if (path.size() > 1) {
					try {
						String fullPath = path.get(1);
						String resoucePath1 = fullPath.replaceAll(
								"PAGES/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/", "");
						String parentFolderName = resoucePath1.split("/")[0];
						String resoucePath2 = BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH
								+ resoucePath1;
						HashMap<String, HeadSco> headScos = CacheUtil.getInstance()
								.getWidgetFrameworkHeadScoCache()
								.get(BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH + parentFolderName);
						if (headScos == null) {
							headScos = FileUtils
									.readHeadSco(new File(BukiConstants.ROOT_FILE_PATH
											+ BukiConstants.PLAYER_PATH
											+ BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH
											+ parentFolderName + "_head.sco"));
							CacheUtil.getInstance()
									.getWidgetFrameworkHeadScoCache()
									.put(BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH + parentFolderName,
											headScos);
						}
						HeadSco headSco = headScos.get(resoucePath2);
						if (headSco == null) {
							return null;
						}
						int offset = Integer.parseInt(headSco.getOffset());
						int size = Integer.parseInt(headSco.getSize());
						byte bytes[] = new byte[size];
						File widgetFile = new File(BukiConstants.ROOT_FILE_PATH
								+ BukiConstants.PLAYER_PATH
								+ BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH
								+ parentFolderName + "_data.sco");

						InputStream inputStream = new BufferedInputStream(
								new FileInputStream(widgetFile));
						inputStream.skip(offset);
						inputStream.read(bytes, 0, size);
						inputStream.close();

						bytes = EncryptionUtils.getInstance(BukiConstants.AO_IV,
								BukiConstants.AO_KEY).decryptBytes(bytes);
						InputStream bis = new BufferedInputStream(
								new ByteArrayInputStream(bytes), 2048);
						int resourceSize = bytes.length;
						String mimeType = MimeTypes.getMimeType(fullPath);
						response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType, bis,
								resourceSize);
						response.addHeader("content-length", "" + resourceSize);
						response.addHeader("content-type", mimeType);
					} catch (FileNotFoundException e) {
						Log.e(logTag, e.getMessage());
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
				}

			} else if (resourceFolder
					.equalsIgnoreCase("FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK")) {
				if (path.size() > 1) {
					try {
						String fullPath = path.get(1);
						String resoucePath1 = fullPath.replaceAll(
								"FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK/", "");
						String parentFolderName = resoucePath1.split("/")[0];
						String resoucePath2 = BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH
								+ resoucePath1;
						HashMap<String, HeadSco> headScos = CacheUtil.getInstance()
								.getWidgetFrameworkHeadScoCache()
								.get(BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH + parentFolderName);
						if (headScos == null) {
							headScos = FileUtils
									.readHeadSco(new File(BukiConstants.ROOT_FILE_PATH
											+ BukiConstants.PLAYER_PATH
											+ BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH
											+ parentFolderName + "_head.sco"));
							CacheUtil.getInstance()
									.getWidgetFrameworkHeadScoCache()
									.put(BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH + parentFolderName,
											headScos);
						}
						HeadSco headSco = headScos.get(resoucePath2);
						if (headSco == null) {
							return null;
						}
						int offset = Integer.parseInt(headSco.getOffset());
						int size = Integer.parseInt(headSco.getSize());
						byte bytes[] = new byte[size];
						File widgetFile = new File(BukiConstants.ROOT_FILE_PATH
								+ BukiConstants.PLAYER_PATH
								+ BukiConstants.EXTERNAL_WIDGET_FRAMEWORK_PATH
								+ parentFolderName + "_data.sco");

						InputStream inputStream = new BufferedInputStream(
								new FileInputStream(widgetFile));
						inputStream.skip(offset);
						inputStream.read(bytes, 0, size);
						inputStream.close();

						bytes = EncryptionUtils.getInstance(BukiConstants.AO_IV,
								BukiConstants.AO_KEY).decryptBytes(bytes);
						InputStream bis = new BufferedInputStream(
								new ByteArrayInputStream(bytes), 2048);
						int resourceSize = bytes.length;
						String mimeType = MimeTypes.getMimeType(fullPath);
						response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType, bis,
								resourceSize);
						response.addHeader("content-length", "" + resourceSize);
						response.addHeader("content-type", mimeType);
					} catch (FileNotFoundException e) {
						Log.e(logTag, e.getMessage());
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
				}

			} else if (resourceFolder
					.equalsIgnoreCase("PAGES/PAGEFRAMEWORK")) {
				if (path.size() > 1) {
					try {
						String fullPath = path.get(1);
						String resoucePath1 = fullPath.replaceAll(
								"PAGES/PAGEFRAMEWORK/", "");
						String parentFolderName = resoucePath1.split("/")[0];
						String resoucePath2 = BukiConstants.PAGE_FRAMEWORK_PATH
								+ resoucePath1;
						HashMap<String, HeadSco> headScos = CacheUtil.getInstance()
								.getWidgetFrameworkHeadScoCache()
								.get(BukiConstants.PAGE_FRAMEWORK_PATH + parentFolderName);
						if (headScos == null) {
							headScos = FileUtils
									.readHeadSco(new File(BukiConstants.ROOT_FILE_PATH
											+ BukiConstants.PLAYER_PATH
											+ BukiConstants.PAGE_FRAMEWORK_PATH
											+ parentFolderName + "_head.sco"));
							CacheUtil.getInstance()
									.getWidgetFrameworkHeadScoCache()
									.put(BukiConstants.PAGE_FRAMEWORK_PATH + parentFolderName,
											headScos);
						}
						HeadSco headSco = headScos.get(resoucePath2);
						if (headSco == null) {
							return null;
						}
						int offset = Integer.parseInt(headSco.getOffset());
						int size = Integer.parseInt(headSco.getSize());
						byte bytes[] = new byte[size];
						File widgetFile = new File(BukiConstants.ROOT_FILE_PATH
								+ BukiConstants.PLAYER_PATH
								+ BukiConstants.PAGE_FRAMEWORK_PATH
								+ parentFolderName + "_data.sco");

						InputStream inputStream = new BufferedInputStream(
								new FileInputStream(widgetFile));
						inputStream.skip(offset);
						inputStream.read(bytes, 0, size);
						inputStream.close();

						bytes = EncryptionUtils.getInstance(BukiConstants.AO_IV,
								BukiConstants.AO_KEY).decryptBytes(bytes);
						InputStream bis = new BufferedInputStream(
								new ByteArrayInputStream(bytes), 2048);
						int resourceSize = bytes.length;
						String mimeType = MimeTypes.getMimeType(fullPath);
						response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType, bis,
								resourceSize);
						response.addHeader("content-length", "" + resourceSize);
						response.addHeader("content-type", mimeType);
					} catch (FileNotFoundException e) {
						Log.e(logTag, e.getMessage());
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
				}

			} else if (resourceFolder
					.equalsIgnoreCase("PAGES/FRAMEWORKFILES/QAFRAMEWORK")) {
				if (path.size() > 1) {
					try {
						String fullPath = path.get(1);
						String resoucePath1 = fullPath.replaceAll(
								"PAGES/FRAMEWORKFILES/QAFRAMEWORK/", "");
						String parentFolderName = resoucePath1.split("/")[0];
						String resoucePath2 = BukiConstants.QA_FRAMEWORK_PATH
								+ resoucePath1;
						HashMap<String, HeadSco> headScos = CacheUtil.getInstance()
								.getWidgetFrameworkHeadScoCache()
								.get(BukiConstants.QA_FRAMEWORK_PATH + parentFolderName);
						if (headScos == null) {
							headScos = FileUtils
									.readHeadSco(new File(BukiConstants.ROOT_FILE_PATH
											+ BukiConstants.PLAYER_PATH
											+ BukiConstants.QA_FRAMEWORK_PATH
											+ parentFolderName + "_head.sco"));
							CacheUtil.getInstance().getWidgetFrameworkHeadScoCache()
									.put(BukiConstants.QA_FRAMEWORK_PATH + parentFolderName, headScos);
						}
						HeadSco headSco = headScos.get(resoucePath2);
						if (headSco == null) {
							return null;
						}
						int offset = Integer.parseInt(headSco.getOffset());
						int size = Integer.parseInt(headSco.getSize());
						byte bytes[] = new byte[size];
						File widgetFile = new File(BukiConstants.ROOT_FILE_PATH
								+ BukiConstants.PLAYER_PATH
								+ BukiConstants.QA_FRAMEWORK_PATH
								+ parentFolderName + "_data.sco");

						InputStream inputStream = new BufferedInputStream(
								new FileInputStream(widgetFile));
						inputStream.skip(offset);
						inputStream.read(bytes, 0, size);
						inputStream.close();

						bytes = EncryptionUtils.getInstance(BukiConstants.AO_IV,
								BukiConstants.AO_KEY).decryptBytes(bytes);
						InputStream bis = new BufferedInputStream(
								new ByteArrayInputStream(bytes), 2048);
						int resourceSize = bytes.length;
						String mimeType = MimeTypes.getMimeType(fullPath);
						response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType, bis,
								resourceSize);
						response.addHeader("content-length", "" + resourceSize);
						response.addHeader("content-type", mimeType);
					} catch (FileNotFoundException e) {
						Log.e(logTag, e.getMessage());
					} catch (IOException e) {
						Log.e(logTag, e.getMessage());
					}
				}

			} else if (resourceFolder.equalsIgnoreCase("FRAMEWORKFILES")) {
				if (path.size() > 1) {

					try {
						String relativePath = path.get(1);
						String mimeType = MimeTypes.getMimeType(relativePath);

						File file = withinFolder(BukiConstants.ROOT_FILE_PATH
								+ BukiConstants.PLAYER_PATH, new File(BukiConstants.ROOT_FILE_PATH
								+ BukiConstants.PLAYER_PATH + relativePath));
						InputStream inputStream = new FileInputStream(file);
						long size = file.length();
						response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType,
								inputStream, size);
						response.addHeader("content-length", "" + size);
						response.addHeader("content-type", mimeType);
					} catch (FileNotFoundException e) {
						Log.e(logTag, e.getMessage());
					}
				}
			} else if (resourceFolder.contains("container.html")) {
				try {
					String containerPath = path.get(0);
					BufferedInputStream inputStream = new BufferedInputStream(
							App.getAppContext().getAssets()
									.open(containerPath));
					// second stream is only read to find the size
					BufferedInputStream cacheInputStream = new BufferedInputStream(
							App.getAppContext().getAssets()
									.open(containerPath));
					String mimeType = MimeTypes.getMimeType(containerPath);

					// readFile returns the whole content, so its length gives the fixed response
					// length.
					int filesize = FileUtils.readFile(cacheInputStream).length;
					response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType,
							inputStream, filesize);
					response.addHeader("content-length", String.valueOf(filesize));
					response.addHeader("content-type", mimeType);
				} catch (FileNotFoundException er) {
					Log.e(logTag, er.getMessage());
				} catch (IOException e) {
					Log.e(logTag, e.getMessage());
				}
			} else if (path.contains("json2.js")
					|| path.contains("jquery-1.11.1.min.js")
					|| path.contains("base64.js")
					|| path.contains("API-12.js")) {
				String path1 = path.get(1);
				try {
					BufferedInputStream inputStream = new BufferedInputStream(
							App.getAppContext().getAssets()
									.open("js/" + path.get(1)));
					BufferedInputStream cacheInputStream = new BufferedInputStream(
							App.getAppContext().getAssets()
									.open("js/" + path.get(1)));
					String mimeType = MimeTypes.getMimeType(path1);
					int filesize = FileUtils.readFile(cacheInputStream).length;
					response = ContentResponse.newFixedLengthResponse(Status.OK, mimeType,
							inputStream, filesize);
					response.addHeader("content-length", String.valueOf(filesize));
					response.addHeader("content-type", mimeType);
				} catch (FileNotFoundException er) {
					Log.e(logTag, er.getMessage());
				} catch (IOException e) {
					Log.e(logTag, e.getMessage());
				}

			}

		} else {
			// An empty path list acts as a status check and returns plain text.
			response = ContentResponse.newTextResponse(Status.OK, "text/plain",
					"SERVICE RUNNING");
			response.addHeader("content-type", "text/plain");
			
		}
		return response;
	}

	/**
	 * Canonicalises both the folder and the file and accepts the file only if its path starts with
	 * the folder plus a separator. For base "/data/player", "/data/player/../x" resolves to
	 * "/data/x" and is rejected. The added separator stops "/data/playerX" from matching. An
	 * IOException during canonicalisation also ends in FileNotFoundException.
	 */
	private static File withinFolder(String folder, File file)
			throws FileNotFoundException {
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			File canonical = file.getCanonicalFile();
			if (canonical.getPath().startsWith(base)) {
				return canonical;
			}
		} catch (IOException e) {
			Log.e(logTag, e.getMessage());
		}
		throw new FileNotFoundException(file.getPath());
	}

	/**
	 * Holds what one background decryption needs: the data file, the slice offset and size, and
	 * the write end of the pipe. dispatch sets all fields before execution.
	 */
	static class DecryptJob {
		 public File file; public int size,offset;
		 public PipedOutputStream pipe ;
	}

	/**
	 * Inner class that runs one DecryptJob and writes the decrypted bytes into that job's pipe.
	 */
	class StreamDecryptTask extends AsyncTask<DecryptJob, Void, Void> {
		@Override
		protected Void doInBackground(DecryptJob... jobs) {
			try {
				DecryptJob job = jobs[0];
				// Wraps the data file so that reading is limited to the job's slice, given by its
				// size and offset, before streaming decryption into the pipe.
				ConstrainedInputStream in = new
				ConstrainedInputStream(new FileInputStream(job.file),
				job.size, job.offset);
				(EncryptionUtils.getInstance(
						BukiConstants.AO_IV, BukiConstants.AO_KEY)).decryptStreaming(in,job.pipe,job.size);
			} catch (IOException e) {
				// The error is only logged; no result reaches dispatch, which has already
				// returned.
				Log.e(logTag, "ERROR", e);
				// the reader of the pipe would otherwise wait for data forever
				BaseContentServer.safeClose(jobs[0].pipe);
			}
			// No result is produced; all output goes through the pipe.
			return null;
		}
	}
}
