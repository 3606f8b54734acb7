/*
 * Robolectric tests of the upload module and the classes beneath it, run against the test backend.
 * The module-level tests set the five endpoint URLs, queue files by path or by base64 data URL
 * under a pid, subscribe to per-pid events, and run the queue, then compare the bytes the backend
 * holds with the source. The lower-level tests drive UploadFileService, UploadManager,
 * CutFileAndGetPartThread and EncryptThread directly, covering stop and resume from the saved
 * record, the current-state snapshot, part cutting and whole-file hashing.
 */
package com.gardadex.apirestful;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.gardadex.uploadfile.CutFileAndGetPartThread;
import com.gardadex.uploadfile.EncryptThread;
import com.gardadex.uploadfile.UploadData;
import com.gardadex.uploadfile.UploadFileService;
import com.gardadex.uploadfile.UploadManager;
import com.gardadex.uploadfile.UploadResult;
import com.gardadex.uploadfile.UploadState;
import com.gardadex.uploadfile.database.bean.UploadInfoBean;
import com.gardadex.uploadfile.database.dao.UploadInfoDao;
import com.gardadex.uploadfile.interfaces.IUploadFileListener;
import com.gardadex.host.Backend;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HzUploadTest extends ModuleTestBase {
    /**
     * Option names paired with backend paths in one flat array; paths walks it two entries at a
     * time.
     */
    private static final String[] PATHS = {"getFilePartInfoUrl", "file_part_info", "getUploadPartSignUrl", "file_part_md5",
            "completeUploadUrl", "complete", "getPartSizeUrl", "file_part_size", "getFileIdUrl", "file_id"};
    private HzUpload module;

    @Before
    public void makeModule() throws Exception {
        module = new HzUpload(webView);
        call(new HzApiRESTful(webView), "config", "{\"model_url\":\"" + backend.url("") + "\"}");
    }

    /**
     * Builds the setPath options with every URL except the named one; passing null leaves none
     * out.
     */
    private String paths(String leaveOut) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < PATHS.length; i += 2) {
            if (!PATHS[i].equals(leaveOut)) {
                options.put(PATHS[i], backend.url("/v2_0/api/upload/" + PATHS[i + 1]));
            }
        }
        return options.toString();
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes each file's content the same on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String pid(Answers answers) throws Exception {
        return answers.successes.get(0).getString("pid");
    }

    private Answers on(String type, String pid) throws Exception {
        return call(module, "on", "{\"type\":\"" + type + "\",\"pid\":\"" + pid + "\"}");
    }

    private static List<Integer> progress(Answers events) throws Exception {
        List<Integer> progress = new ArrayList<>();
        for (JSONObject event : events.successes) {
            progress.add(event.getInt("progress"));
        }
        return progress;
    }

    @Test
    public void setPathNamesTheFirstMissingUrlAndStoresAllFive() throws Exception {
        // With one URL missing, the error names it, and the completion URL in UploadManager stays
        // "".
        JSONObject error = call(module, "setPath", paths("completeUploadUrl")).errors.get(0);
        assertEquals("1", error.getString("error_code"));
        assertEquals("completeUploadUrl is null", error.getString("error_msg"));
        assertEquals("", UploadManager.POST_IS_FILE_SUCCESS_UPLOAD);

        assertEquals(1, call(module, "setPath", paths(null)).successes.size());
        assertEquals(backend.url("/v2_0/api/upload/complete"), UploadManager.POST_IS_FILE_SUCCESS_UPLOAD);
        // The URLs are stored in static fields of UploadManager, so they hold for later uploads in
        // the same process.
        assertEquals(backend.url("/v2_0/api/upload/file_id"), UploadManager.GET_FILE_ID);
    }

    @Test
    public void uploadAnswersAPidForAPathOrADataUrlAndQueuesItInTheService() throws Exception {
        File file = file("a.bin", 1000);
        String pathPid = pid(call(module, "upload", "{\"filePath\":\"" + file + "\",\"auth_type\":\"user\"}"));
        String dataPid = pid(call(module, "upload", "{\"fileBase64Url\":\"data:text/plain;base64,aGVsbG8=\",\"auth_type\":\"user\"}"));
        // A pid has 36 characters, the length of a textual UUID, and differs between uploads.
        assertEquals(36, pathPid.length());
        assertTrue(!pathPid.equals(dataPid));
        // The cache file count is taken first, to check that a bad data URL leaves no file behind.
        int cached = app.getCacheDir().list().length;
        // "a=b" is not valid base64, so writing the file fails with this message.
        assertEquals("write base64 into file error", call(module, "upload", "{\"fileBase64Url\":\"data:text/plain;base64,a=b\",\"auth_type\":\"user\"}").errors.get(0).getString("error_msg"));
        assertEquals(cached, app.getCacheDir().list().length);
        assertNotNull(services.get(UploadFileService.class));
        // A null intent with start id 99 must not throw.
        services.get(UploadFileService.class).onStartCommand(null, 0, 99);
        // A second start carrying a file path must not throw either.
        app.startService(new Intent(app, UploadFileService.class).putExtra("file_path", file.getPath()));
    }

    @Test
    public void callsWithoutWhatTheyNeedAnswerCodeOne() throws Exception {
        // upload fails without a file source and without auth_type; on fails for an unknown pid;
        // run fails here with no paths set and nothing queued.
        assertEquals("1", call(module, "upload", "{\"auth_type\":\"user\"}").errors.get(0).getString("error_code"));
        assertEquals("1", call(module, "upload", "{\"filePath\":\"/x\"}").errors.get(0).getString("error_code"));
        assertEquals("1", call(module, "on", "{\"type\":\"done\",\"pid\":\"p\"}").errors.get(0).getString("error_code"));
        assertEquals("1", answered(module, "run", "{}").errors.get(0).getString("error_code"));
    }

    @Test
    public void runUploadsEveryQueuedFileInPartsWithProgressAndSuccess() throws Exception {
        call(module, "setPath", paths(null));
        File file = file("b.bin", 200_000);
        String filePid = pid(call(module, "upload", "{\"filePath\":\"" + file + "\",\"auth_type\":\"user\"}"));
        String dataPid = pid(call(module, "upload", "{\"fileBase64Url\":\"data:text/plain;base64,aGVsbG8gdXBsb2Fk\",\"auth_type\":\"user\"}"));
        Answers fileProgress = on("progress", filePid);
        Answers fileSuccess = on("success", filePid);
        Answers dataSuccess = on("success", dataPid);
        // run answers once straight away; the uploads then go on in the background, and runUntil
        // drives them until the data URL file, queued second, succeeds.
        assertEquals(1, answered(module, "run", "{}").successes.size());
        services.runUntil(() -> dataSuccess.count() > 0, 20000);

        List<Integer> progress = progress(fileProgress);
        assertTrue(progress.toString(), progress.size() > 3);
        // Progress must never go down, must report more than three steps, and must end at exactly
        // 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        JSONObject done = fileSuccess.successes.get(0);
        String fileId = done.getString("file_id");
        // The success url ends in /files/<file_id>/ followed by the original file name.
        assertTrue(done.getString("url").endsWith("/files/" + fileId + "/b.bin"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), backend.file(fileId));
        // The data URL payload arrives decoded, not as base64 text.
        assertArrayEquals("hello upload".getBytes(), backend.file(dataSuccess.successes.get(0).getString("file_id")));
        // Seven parts reached the backend for the 200_000-byte file.
        assertEquals(7, backend.parts(fileId).size());
    }

    @Test
    public void aMissingOrEmptyFileQueuedAfterARealOneGetsItsErrorOnItsOwnPid() throws Exception {
        call(module, "setPath", paths(null));
        String realPid = pid(call(module, "upload", "{\"filePath\":\"" + file("g.bin", 1000) + "\",\"auth_type\":\"user\"}"));
        String emptyPid = pid(call(module, "upload", "{\"filePath\":\"" + file("empty.bin", 0) + "\",\"auth_type\":\"user\"}"));
        String gonePid = pid(call(module, "upload", "{\"filePath\":\"" + new File(app.getFilesDir(), "gone.bin") + "\",\"auth_type\":\"user\"}"));
        Answers realSuccess = on("success", realPid);
        Answers realError = on("error", realPid);
        Answers goneError = on("error", gonePid);
        Answers emptyError = on("error", emptyPid);
        answered(module, "run", "{}");
        // The test waits only for the error of the last file queued, then checks the others.
        services.runUntil(() -> goneError.count() > 0, 20000);
        assertEquals(1, realSuccess.successes.size());
        // The errors of the later files must not reach the real file's pid.
        assertEquals(0, realError.count());
        assertEquals("文件不存在或不是一个文件", goneError.errors.get(0).getString("msg"));
        // Neither failed file reports a file_id.
        assertTrue(goneError.errors.get(0).isNull("file_id"));
        assertEquals(1, emptyError.errors.size());
        assertTrue(emptyError.errors.get(0).isNull("file_id"));
    }

    @Test
    public void offRemovesOneTypeOnePidOrAll() throws Exception {
        call(module, "setPath", paths(null));
        String typePid = pid(call(module, "upload", "{\"filePath\":\"" + file("c.bin", 70_000) + "\",\"auth_type\":\"user\"}"));
        String pidPid = pid(call(module, "upload", "{\"filePath\":\"" + file("d.bin", 70_001) + "\",\"auth_type\":\"user\"}"));
        Answers typeProgress = on("progress", typePid);
        Answers typeSuccess = on("success", typePid);
        Answers pidSuccess = on("success", pidPid);
        // off with a type removes only that event for the pid; type "pid" removes every listener
        // of that pid.
        assertEquals(1, call(module, "off", "{\"type\":\"progress\",\"pid\":\"" + typePid + "\"}").successes.size());
        call(module, "off", "{\"type\":\"pid\",\"pid\":\"" + pidPid + "\"}");
        answered(module, "run", "{}");
        // Both files complete, shown by two completion POSTs. The extra 300 ms leaves time for any
        // late event before counting.
        services.runUntil(() -> logged("POST /v2_0/api/upload/complete") == 2, 20000);
        services.runFor(300);
        assertEquals(1, typeSuccess.successes.size());
        assertEquals(0, typeProgress.count());
        assertEquals(0, pidSuccess.count());

        APIManager manager = new APIManager();
        Answers all = new Answers();
        for (String type : new String[]{"progress", "success", "error"}) {
            manager.on(type, "p", new UZModuleContext(new JSONObject(), all));
        }
        // With "all" every listener is removed, whatever the pid, so none of the three emits
        // reaches the answers.
        manager.off("all", "");
        for (String type : new String[]{"progress", "success", "error"}) {
            manager.emit("p", type, new JSONObject());
        }
        assertEquals(0, all.count());
    }

    @Test
    public void aPartWhoseFirstUploadFailsIsSentAgainWithItsOwnBytes() throws Exception {
        call(module, "setPath", paths(null));
        // 3 * PART_SIZE + 500 bytes makes four parts, the last one 500 bytes long.
        File file = file("e.bin", 3 * Backend.PART_SIZE + 500);
        // The backend is told to refuse some part and sign attempts. The upload must still finish
        // with exactly one success, one completion and no error event.
        backend.failPart(2, 3);
        backend.failPart(3, 3);
        backend.failSign(1, 1);
        String pid = pid(call(module, "upload", "{\"filePath\":\"" + file + "\",\"auth_type\":\"user\"}"));
        Answers success = on("success", pid);
        Answers error = on("error", pid);
        answered(module, "run", "{}");
        services.runUntil(() -> success.count() > 0, 20000);
        // The extra 500 ms lets a duplicate success or a stray error show up before counting.
        services.runFor(500);
        assertArrayEquals(Files.readAllBytes(file.toPath()), backend.file(success.successes.get(0).getString("file_id")));
        // Part 2 is PUT four times, and the assembled file still matches, so the retries resent
        // that part's own bytes.
        assertEquals(4, logged("PUT /parts/" + success.successes.get(0).getString("file_id") + "/2"));
        assertEquals(1, logged("POST /v2_0/api/upload/complete"));
        assertEquals(0, error.count());
        assertEquals(1, success.count());
    }

    @Test
    public void getVideoFileDurationAnswersTheDurationOrAnErrorForAnUnreadablePath() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/v/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        // The shadow retriever returns 12345 for one path, throws for another and has no duration
        // for a third; the last two get the same invalid-path error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/v/none.mp4"), new IllegalArgumentException("unreadable"));
        assertEquals("12345", call(module, "getVideoFileDuration", "{\"videoFilePath\":\"/v/clip.mp4\"}").successes.get(0).getString("duration"));
        assertEquals("file path is invalid", call(module, "getVideoFileDuration", "{\"videoFilePath\":\"/v/none.mp4\"}").errors.get(0).getString("error_msg"));
        assertEquals("file path is invalid", call(module, "getVideoFileDuration", "{\"videoFilePath\":\"/v/no-duration.mp4\"}").errors.get(0).getString("error_msg"));
    }

    @Test
    public void aStoppedUploadResumesFromItsRecordSendingOnlyTheMissingParts() throws Exception {
        call(module, "setPath", paths(null));
        File file = file("f.bin", 10 * Backend.PART_SIZE);
        List<UploadData> started = new CopyOnWriteArrayList<>();
        List<UploadResult.UploadFileResult> finished = new CopyOnWriteArrayList<>();
        IUploadFileListener listener = new IUploadFileListener() {
            public void onUploadStart(UploadData data) {
            }

            public void onUploadProgress(UploadData data, int progress) {
                started.add(data);
            }

            public void onUploadOneFinish(UploadData data, UploadResult.UploadFileResult result) {
                finished.add(result);
            }

            public void onUploadAllFinish(UploadResult result) {
            }

            public void onUploadError(UploadData data, Exception e) {
            }

            public void onUploadStop() {
            }

            public void onUploadPause() {
            }
        };
        // action_type "0" starts a fresh upload of the file.
        app.startService(new Intent(app, UploadFileService.class).putExtra("file_path", file.getPath()).putExtra("action_type", "0"));
        UploadFileService service = services.get(UploadFileService.class);
        service.setUploadFileListener(listener);
        service.startUpload();
        // Waits until a progress event has reported the file id and the backend holds at least
        // three parts.
        services.runUntil(() -> !started.isEmpty() && backend.parts(started.get(0).getFile_id()).size() >= 3, 20000);
        Thread.sleep(300); // parts in flight finish; no new part is signed while the main looper waits
        service.stopUpload();
        String fileId = started.get(0).getFile_id();
        int held = backend.parts(fileId).size();
        // Some but not all ten parts are held, so the resume still has work to do.
        assertTrue(held >= 3 && held < 10);

        // The record is looked up by file path; after the stop it holds action_type "1" and the
        // same file id.
        UploadInfoBean record = new UploadInfoDao(app).find(file.getPath());
        assertEquals("1", record.getAction_type());
        assertEquals(fileId, record.getFile_id());
        // The resume intent carries every field of the record back into the service.
        app.startService(new Intent(app, UploadFileService.class).putExtra("file_path", record.getFile_path())
                .putExtra("action_type", record.getAction_type()).putExtra("file_id", record.getFile_id())
                .putExtra("file_md5", record.getFile_md5()).putExtra("file_sha1", record.getFile_sha1())
                .putExtra("file_crc32", record.getFile_crc32()).putExtra("url", record.getUrl()));
        UploadFileService resumed = services.get(UploadFileService.class);
        // After stopUpload a new service instance handles the resume.
        assertTrue(resumed != service);
        resumed.setUploadFileListener(listener);
        resumed.startUpload();
        services.runUntil(() -> !finished.isEmpty(), 20000);

        assertTrue(finished.get(0).isSuccess());
        assertArrayEquals(Files.readAllBytes(file.toPath()), backend.file(fileId));
        // Each part is PUT exactly once across both runs, so the resume sends only the parts the
        // backend lacks.
        for (int part = 1; part <= 10; part++) {
            assertEquals("part " + part, 1, logged("PUT /parts/" + fileId + "/" + part));
        }
    }

    @Test
    public void currentStateReportsTheFileItsSizeAndTheBytesSent() throws Exception {
        call(module, "setPath", paths(null));
        File file = file("h.bin", 6 * Backend.PART_SIZE);
        UploadManager manager = new UploadManager(app);
        // Before any task is added, the state reads -2.
        assertEquals(-2, manager.getCurrentState().getState());
        UploadInfoBean bean = new UploadInfoBean();
        bean.setFile_path(file.getPath());
        manager.addUploadTask(bean, true);
        // Waits until bytes have been sent before reading the snapshot.
        services.runUntil(() -> manager.getCurrentState().getUploadedBytes() > 0, 20000);
        UploadState state = manager.getCurrentState();
        assertEquals(1, state.getState());
        assertEquals(file.getPath(), state.getFile_path());
        assertEquals("h.bin", state.getFile_name());
        assertEquals(file.length(), state.getFile_size());
        manager.stopUpload();
        // stopUpload sets -1 at once; adding the next task with true reads 1 straight away,
        // without waiting.
        assertEquals(-1, manager.getCurrentState().getState());
        UploadInfoBean next = new UploadInfoBean();
        next.setFile_path(file("i.bin", 1000).getPath());
        manager.addUploadTask(next, true);
        assertEquals(1, manager.getCurrentState().getState());
        // Stopped so that no upload keeps running past the test.
        manager.stopUpload();
    }

    @Test
    public void partsAreCutAtTheirBoundariesAndHashed() throws Exception {
        File file = file("g.bin", 250);
        byte[] bytes = Files.readAllBytes(file.toPath());
        List<CutFileAndGetPartThread.CutPartResult> cut = new ArrayList<>();
        CutFileAndGetPartThread.CutFileListener cutListener = new CutFileAndGetPartThread.CutFileListener() {
            public void onSuccess(CutFileAndGetPartThread.CutPartResult result) {
                cut.add(result);
            }

            public void onProgress(int progress) {
            }

            public void onFail(Exception e) {
                throw new AssertionError(e);
            }
        };
        // With these arguments, part 2 must be bytes 100–199 and part 3 the last 50 bytes,
        // 200–249.
        new CutFileAndGetPartThread(app, 2, 100, 100, file, cutListener).run();
        new CutFileAndGetPartThread(app, 3, 100, 50, file, cutListener).run();
        byte[] second = Arrays.copyOfRange(bytes, 100, 200);
        byte[] last = Arrays.copyOfRange(bytes, 200, 250);
        assertArrayEquals(second, Files.readAllBytes(new File(cut.get(0).getPartFilePath()).toPath()));
        assertArrayEquals(last, Files.readAllBytes(new File(cut.get(1).getPartFilePath()).toPath()));
        // The part's MD5 is reported in base64.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(last)), cut.get(1).getPartFileMd5Base64());

        List<EncryptThread.EncryptResult> hashed = new ArrayList<>();
        // Hashes the 250-byte file as three chunks of up to 100 bytes.
        new EncryptThread(file, 100, 3, new EncryptThread.EncryptListener() {
            public void onSuccess(EncryptThread.EncryptResult result) {
                hashed.add(result);
            }

            public void onProgress(int progress) {
            }

            public void onFail(String errMsg) {
                throw new AssertionError(errMsg);
            }
        }).run();
        EncryptThread.EncryptResult result = hashed.get(0);
        // Whole-file MD5, SHA-1 and CRC32 are expected as uppercase hex; CRC32 has no leading
        // zeros, as Long.toHexString gives.
        assertEquals(hex("MD5", bytes).toUpperCase(), result.getFile_md5());
        assertEquals(hex("SHA-1", bytes).toUpperCase(), result.getFile_sha1());
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        assertEquals(Long.toHexString(crc32.getValue()).toUpperCase(), result.getFile_crc32());
        // Multipart digest: the lowercase hex MD5s of the three chunks are joined, hashed again
        // and suffixed with "-3" for the part count. The upper variant hashes the uppercased join
        // instead, and both results are uppercased.
        String chunks = hex("MD5", Arrays.copyOfRange(bytes, 0, 100)) + hex("MD5", second) + hex("MD5", last);
        assertEquals((hex("MD5", chunks.getBytes()) + "-3").toUpperCase(), result.getFile_part_md5_lower());
        assertEquals((hex("MD5", chunks.toUpperCase().getBytes()) + "-3").toUpperCase(), result.getFile_part_md5_upper());
    }

    /**
     * Lowercase hex digest of the bytes under the named algorithm.
     */
    private static String hex(String algorithm, byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
