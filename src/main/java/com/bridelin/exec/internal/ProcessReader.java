/*
 * Copies one input stream to up to two optional output streams in 2048-byte chunks until end of
 * stream, for use as a task on an executor. Null output arguments are skipped. All three streams
 * are closed after a normal end of stream, and an IOException is rethrown as ExecuteException.
 */
package com.bridelin.exec.internal;

import com.bridelin.exec.ExecuteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class ProcessReader implements Callable<Integer> {
    private InputStream _is;
    private OutputStream _os;
    private OutputStream _osPipe;

    /**
     * Either output may be null. The input is always wrapped, so a null input fails here rather
     * than in call.
     */
    public ProcessReader(InputStream is, OutputStream os, OutputStream osPipe) {
        _is = new BufferedInputStream(is);
        if (os != null) {
            _os = new BufferedOutputStream(os);
        }
        if (osPipe != null) {
            _osPipe = new BufferedOutputStream(osPipe);
        }
    }

    @Override
    public Integer call() throws Exception {
        byte[] buffer = new byte[2048];
        try {
            int read;
            // The buffered outputs are only flushed by the close calls below, so data written to
            // them may stay buffered until end of stream.
            while ((read = _is.read(buffer)) != -1) {
                if (_os != null) {
                    _os.write(buffer, 0, read);
                }
                if (_osPipe != null) {
                    _osPipe.write(buffer, 0, read);
                }
            }
            _is.close();
            if (_os != null) {
                _os.close();
            }
            if (_osPipe != null) {
                _osPipe.close();
            }
            // The loop exits only when read is -1, so this always returns -1.
            return read;
        } catch (IOException e) {
            throw new ExecuteException("IOException while reading the output from the process.", e);
        }
    }
}
