// Stand-in for the speech-evaluation SDK's voice id source: one unique id per connection.
package com.tencent.cloud.soe.task.net;

import java.util.UUID;

public final class VoiceIdFactory {

    private VoiceIdFactory() {
    }

    public static String voiceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
