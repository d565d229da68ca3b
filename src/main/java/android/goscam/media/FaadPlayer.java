/*
 * Decodes AAC to PCM and plays it. post hands each AAC chunk to a FaadCodec decoder thread, whose
 * decoded frames arrive in onFaadCodecDataCallback and are queued in mBufferList, and this
 * thread's run drains that queue into an AudioTrack. The incoming AAC and the decoded PCM are also
 * copied to files on /sdcard until each reaches 512 KiB. start launches the codec thread before
 * this one, and stopImpl stops the codec, ends the loop and waits for this thread, after which run
 * releases the audio track.
 */
package android.goscam.media;

import android.goscam.dbg.dbg;
import android.goscam.media.FaadCodec.FaadCodecDataCallback;
import android.goscam.media.FaadCodec.SimpleBuffer;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 *@Description AAC Decoder And Player
 */
public class FaadPlayer extends Thread implements FaadCodecDataCallback {
    private MyAudioTrack audioTrack;
    private boolean mRunning = false;
    private LinkedList<SimpleBuffer> mBufferList;
    private FileOutputStream mAacOutStream;
   private FileOutputStream mPcmOutStream;
    /**
     * -1 means the dump file was never opened; once opened it counts bytes written. After the file
     * is closed at the cap the count stays at or above 524288, so the file is not reopened.
     */
    private int mAacOutStreamCount = ( -1 );
    private int mPcmOutStreamCount = ( -1 );
    private FaadCodec mFaadCodec;

    public FaadPlayer() {
        super( "FaadPlayer:" + System.currentTimeMillis() );
        mBufferList = new LinkedList<SimpleBuffer>();
        // Output is 16 kHz, stereo, 16-bit PCM, and the codec is given the same rate, 16 bits and
        // 2 channels.
        int samplerate = 16000;
        int channel = AudioFormat.CHANNEL_OUT_STEREO;
        int sampbit = AudioFormat.ENCODING_PCM_16BIT;
        mFaadCodec = new FaadCodec( samplerate, 16, 2, false, this );
        audioTrack = new MyAudioTrack( samplerate, channel, sampbit );
        audioTrack.init();
    }

    public synchronized void start() {
        mFaadCodec.start();
        super.start();
    }

    public void post( byte[] buffer, int len ) {
        // Opens the dump only on the first call. A failed open leaves the counter at -1, so the
        // next call tries again.
        if ( ( mAacOutStreamCount == ( -1 ) ) && ( mAacOutStream == null ) ) {
            try {
                File file = new File( "/sdcard/faad-out.aac" );
                if ( file.exists() ) {
                    file.delete();
                }
                file.createNewFile();
                mAacOutStream = new FileOutputStream( file );
                mAacOutStreamCount = ( 0 );
            }
            catch ( FileNotFoundException e ) {
                e.printStackTrace();
                dbg.e( e );
            }
            catch ( IOException e ) {
                e.printStackTrace();
                dbg.e( e );
            }
        }
        try {
            if ( mAacOutStream != null ) {
                mAacOutStream.write( buffer, 0, len );
                mAacOutStreamCount += ( len );
                // 512 * 1024 = 524288 bytes. For example, after 128 chunks of 4096 bytes the count
                // reaches 524288 and the file is closed for good.
                if ( mAacOutStreamCount >= ( 512 * 1024 ) ) {

                    mAacOutStream.close();
                    mAacOutStream = null;
                    dbg.e( "mAacOutStreamCount====>" + mAacOutStreamCount );
                }
            }
        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        if ( audioTrack != null ) {
            // SimpleBuffer keeps a reference to the caller's array, so its contents must stay
            // unchanged until the codec thread has consumed it.
            mFaadCodec.feed( buffer, len );
        }
    }

    public void stopImpl() {
        mFaadCodec.stopImpl();
        mRunning = false;
        try {
            // Waits only for this player thread; the codec thread is interrupted but not joined.
            join();
        }
        catch ( InterruptedException e ) {
            e.printStackTrace();
        }
    }

    public void run() {
        mRunning = true;
        for ( ; mRunning; ) {
            SimpleBuffer buffer = null;
            try {
                synchronized ( mBufferList ) {
                    // An empty queue makes removeFirst throw, and the catch leaves buffer null so
                    // the loop polls again at once.
                    buffer = mBufferList.removeFirst();
                }
            }
            catch ( Exception e ) {
            }

            if ( buffer != null ) {
                if ( ( mPcmOutStreamCount == ( -1 ) ) && ( mPcmOutStream == null ) ) {

                    try {
                        File file = new File( "/sdcard/faad-out.pcm" );
                        if ( file.exists() ) {
                            file.delete();
                        }
                        file.createNewFile();
                        mPcmOutStream = new FileOutputStream( file );
                        mPcmOutStreamCount = ( 0 );
                    }
                    catch ( FileNotFoundException e ) {
                        e.printStackTrace();
                        dbg.e( e );
                    }
                    catch ( IOException e ) {
                        e.printStackTrace();
                        dbg.e( e );
                    }

                }
                try {
                    if ( mPcmOutStream != null ) {
                        mPcmOutStream.write( buffer.jBuf, 0, buffer.nBufLen );
                        mPcmOutStreamCount += ( buffer.nBufLen );
                        if ( mPcmOutStreamCount >= ( 512 * 1024 ) ) {

                            mPcmOutStream.close();
                            mPcmOutStream = null;
                            dbg.e( "mPcmOutStreamCount====>" + mPcmOutStreamCount );
                        }
                    }
                }
                catch ( IOException e1 ) {
                    e1.printStackTrace();
                }

                int len = 0;
                int off = 0;
                try {
                    // write the decoded PCM until the whole buffer is consumed or an error occurs
                    while ( true ) {
                        sleep( 0 );
                        if ( len < 0 ) {
                            break;
                        }
                        off += len;
                        // Example: nBufLen is 4096 and write takes 2048 bytes twice, so off goes
                        // 0, 2048, 4096 and the loop breaks. A negative return from write or
                        // playAudioTrack breaks earlier and the remaining bytes are dropped.
                        if ( ( off >= buffer.nBufLen ) || ( audioTrack == null ) ) {
                            break;
                        }
                        // write returns the byte count or a negative error, and playAudioTrack
                        // returns -1 on null or empty data, so off advances by the bytes written.
                        len = ( audioTrack.playAudioTrack( buffer.jBuf, off, buffer.nBufLen - off ) );
                    }
                }
                catch ( Exception e ) {
                }
            }
        }
        // Reached after stopImpl clears mRunning; stops and frees the underlying track.
        audioTrack.release();
    }

    public class MyAudioTrack {
        AudioTrack mAudioTrack;
        int mFrequency;
        int mChannel;
        int mSampBit;

        public MyAudioTrack( int frequency, int channel, int sampbit ) {
            mFrequency = frequency;
            mChannel = channel;
            mSampBit = sampbit;
        }

        public void init() {
            // Frees any existing track first, so calling init again replaces the old one.
            release();
            // The track buffer is the platform minimum for this rate, channel mask and encoding.
            int iMinBufSize = ( AudioTrack.getMinBufferSize( mFrequency, mChannel, mSampBit ) );
            mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, mFrequency, mChannel, mSampBit, iMinBufSize,
                    AudioTrack.MODE_STREAM );
            mAudioTrack.play();
        }

        public void release() {
            if ( mAudioTrack != null ) {
                mAudioTrack.stop();
                mAudioTrack.release();
            }
        }

        public int playAudioTrack( byte[] audioData, int offsetBytes, int sizeInBytes ) {
            int ret = ( -1 );
            if ( ( audioData == null ) || ( audioData.length == 0 ) ) {
                return ret;
            }

            try {
                ret =( mAudioTrack.write( audioData, offsetBytes, sizeInBytes ) );
            }
            catch ( Exception e ) {
                dbg.i( "catch exception..." );
            }
            return ret;
        }

        public int getPrimePlaySize() {
            int iMinBufSize = ( AudioTrack.getMinBufferSize( mFrequency, mChannel, mSampBit ) );
            // Twice the platform minimum buffer size for the same settings.
            return 2 * iMinBufSize;
        }
    }

    @Override
    public void onFaadCodecDataCallback( byte[] bytes, int size, boolean isEncoder ) {
        if ( mBufferList != null )
            synchronized ( mBufferList ) {
                // Runs on the codec thread. The lock on mBufferList pairs with the removal in run.
                mBufferList.add( new SimpleBuffer( bytes, size ) );
            }
    }
}
