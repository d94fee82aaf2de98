package com.bralavan.outeyeai;

import com.fasterxml.jackson.databind.node.TextNode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Files shared with MainActivity reach JavaScript once it asks for them or says it is ready. */
public class ShareIntentTest extends Booted {
  @Test
  public void sharedFilesWaitForJavaScript() throws Exception {
    ShareIntentModule module = module(ShareIntentModule.class);
    Host.run("share", List.of(new TextNode("examples/aliyun.txt"), new TextNode("examples/speech.wav")));
    module.getSharedFiles();
    awaitPrinted("event ShareIntentReceived \\[\\{\"uri\":\"file://.*/cache/aliyun.txt\",\"name\":\"aliyun.txt\".*\"name\":\"speech.wav\"");
    module.notifyJsReady();
    File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.txt");
    Files.writeString(own.toPath(), "the app's own file");
    Host.run("share", List.of(new TextNode(own.getPath()), new TextNode("examples/start.txt")));
    // The list must hold start.txt alone, so the file from the app's own files directory is left
    // out.
    awaitPrinted("event ShareIntentReceived \\[\\{\"uri\":\"file://[^\"]*/cache/start.txt\"[^\\]]*\\]\n");
  }
}
