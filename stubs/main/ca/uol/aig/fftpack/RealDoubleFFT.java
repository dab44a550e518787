package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Small replacement of the outside fftpack class RealDoubleFFT: a forward real FFT of fixed
 * length that hands the work on to JTransforms and returns the fftpack output layout.
 */
public class RealDoubleFFT {

    /** Transform length. */
    private final int n;
    private final DoubleFFT_1D fft;
    /** Work copy in the JTransforms layout. */
    private final double[] work;

    public RealDoubleFFT(int n) {
        this.n = n;
        this.fft = new DoubleFFT_1D(n);
        this.work = new double[n];
    }

    /**
     * In-place forward transform of the first n values of x, not normalised. Afterwards x[0] is
     * the DC term, x[2k-1] and x[2k] are the real and imaginary parts of frequency k, and for an
     * even n x[n-1] is the Nyquist term.
     */
    public void ft(double[] x) {
        if (n < 2) {
            return;
        }
        System.arraycopy(x, 0, work, 0, n);
        // JTransforms: work[0] = Re 0, work[2k] = Re k, work[2k+1] = Im k; work[1] holds Re n/2
        // for an even n, or Im (n-1)/2 for an odd n (whose Re is then in work[n-1]).
        fft.realForward(work);
        x[0] = work[0];
        int pairs = (n - 1) / 2;
        int full = n % 2 == 0 ? pairs : pairs - 1;
        for (int k = 1; k <= full; k++) {
            x[2 * k - 1] = work[2 * k];
            x[2 * k] = work[2 * k + 1];
        }
        if (n % 2 == 0) {
            x[n - 1] = work[1];
        } else if (pairs > 0) {
            x[n - 2] = work[n - 1];
            x[n - 1] = work[1];
        }
    }
}
