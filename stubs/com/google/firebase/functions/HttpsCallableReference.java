// Stand-in for Firebase Cloud Functions' HttpsCallableReference: each call is written to the outbox folder and succeeds.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;

public class HttpsCallableReference {
    private final String name;
    private final String region;

    HttpsCallableReference(String name, String region) {
        this.name = name;
        this.region = region;
    }

    /** Writes one file with the function name, region and data into the folder named by garbelia.cloud.outbox. */
    public Task<HttpsCallableResult> call(Object data) {
        File outbox = new File(System.getProperty("garbelia.cloud.outbox",
                new File(System.getProperty("java.io.tmpdir"), "garbelia-outbox").getPath()));
        String text = "function: " + name + "\nregion: " + region + "\ndata: " + JSONObject.wrap(data) + "\n";
        try {
            Files.createDirectories(outbox.toPath());
            File file = File.createTempFile("function-" + name + "-", ".txt", outbox);
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new HttpsCallableResult(null));
    }
}
