// Stand-in for the speech-evaluation SDK's audio source: 16 kHz mono 16-bit PCM.
package com.tencent.cloud.soe.audio.data;

import com.tencent.cloud.soe.entity.ClientException;

public interface TAIPcmDataSource {

    int SAMPLE_RATE = 16000;

    void start() throws ClientException;

    /** Reads up to length samples into buffer; returns the count read, or a negative error. */
    int read(short[] buffer, int length);

    void stop();
}
