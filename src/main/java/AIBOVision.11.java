import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.Vector;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSlider;

public class AIBOVision extends JFrame {
    JSlider smoothSlider;
    JCheckBoxMenuItem iterateSigma;

    long calibFP;
    static RandomAccessFile dbin;
    int movieFrameSize;
    int movWidth = 1;
    int movHeight = 1;
    int correctedChannel = 0;

    Vector referenceColor = new Vector();
    Vector startColor = new Vector();
    Vector endColor = new Vector();
    double temperatureBase = 200000;
    double energyBase = 10000000;
    int iterationNumber = 100;
    int maxNumberOfFrames = 5;
    double sigma_central_point = 0.5;
    double scaleFactorP[] = {0.1, 0.1, 0.1};
    double scaleFactorC[] = {0.1, 0.1, 0.1};
    double central_point_x = 102.5d;
    double central_point_y = 75.0d;
    double rY[] = {     0.0d,	0.0d,	0.0d,	0.0d ,	0.0d,	0.0d,	0.0d};
    double cY[] = {     0.0d,	0.0d,	0.0d,	0.0d ,  0.0d,	0.0d,	0.0d};
    double rU[] = {     0.0d,	0.0d,	0.0d,	0.0d ,	0.0d,	0.0d,	0.0d};
    double cU[] = {     0.0d,	0.0d,	0.0d,	0.0d ,  0.0d,	0.0d,	0.0d};
    double rV[] = {     0.0d,	0.0d,	0.0d,	0.0d ,  0.0d,	0.0d,	0.0d};
    double cV[] = {     0.0d,	0.0d,	0.0d,	0.0d ,  0.0d,	0.0d,	0.0d};

    /**
     * Layout: Y, U, V blocks of rU.length (7) coefficients at offsets 0, 7, 14, then central point
     * x at 21 and y at 22, for 23 entries.
     */
    double radialP[] = new double[rU.length * 3 + 2];
    /**
     * Y, U, V blocks of 7 color coefficients at offsets 0, 7, 14.
     */
    double colorP[] = new double[cU.length * 3];
    /**
     * Entry i is the step size for the coefficient of r^i; the sigma_c tables give the same for
     * v^i.
     */
    double sigma_rY[] = {1.0e-2,	1.0e-4,	1.0e-5,	1.0e-6,		1.0e-8,		1.0e-11,	1.0e-13};
    double sigma_cY[] = {1.0e+1,	1.0e-1,	1.0e-3,	1.0e-5 ,    1.0e-8,		1.0e-11,	1.0e-12};
    double sigma_rU[] = {1.0e-2,	1.0e-4,	1.0e-5,	1.0e-6,     1.0e-8,		1.0e-11,	1.0e-13};
    double sigma_cU[] = {1.0e+1,	1.0e-1,	1.0e-3,	1.0e-5,   	1.0e-8,		1.0e-11,	1.0e-12};
    double sigma_rV[] = {1.0e-2,	1.0e-4,	1.0e-5,	1.0e-6,		1.0e-8,		1.0e-11,	1.0e-13};
    double sigma_cV[] = {1.0e+1,	1.0e-1,	1.0e-3,	1.0e-5,		1.0e-8,		1.0e-11,	1.0e-12};
    double sigma_r[] = new double[rU.length * 3];
    double sigma_c[] = new double[cU.length * 3];
    /**
     * The last accepted parameters; every mutation starts from these.
     */
    double radialPo[] = new double[radialP.length];
    double colorPo[] = new double[colorP.length];
    double central_point_xo = central_point_x;
    double central_point_yo = central_point_y;

    JComboBox maskSelector = new JComboBox(maskNames);
    boolean estimateReference = false;

    void processEstimation(int channel) {
        // Selects the block by correctedChannel and optimizes that same channel at the end.
        switch (correctedChannel) {
            case 0: {
                System.arraycopy(rY, 0, radialP, 0, rY.length);
                System.arraycopy(cY, 0, colorP, 0, cY.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(cY, 0, sigma_c, 0, sigma_cY.length);
                } else {
                    System.arraycopy(sigma_rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(sigma_cY, 0, sigma_c, 0, sigma_cY.length);
                }
            }
            break;
            case 1: {
                System.arraycopy(rU, 0, radialP, rU.length, rU.length);
                System.arraycopy(cU, 0, colorP, cU.length, cU.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                } else {
                    System.arraycopy(sigma_rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(sigma_cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                }
            }
            break;
            case 2: {
                System.arraycopy(rV, 0, radialP, 2 * rV.length, rV.length);
                System.arraycopy(cV, 0, colorP, 2 * cV.length, cV.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                } else {
                    System.arraycopy(sigma_rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(sigma_cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                }
            }
            break;
        }
        radialP[radialP.length - 2] = central_point_x;
        radialP[radialP.length - 1] = central_point_y;

        System.arraycopy(radialP, 0, radialPo, 0, radialP.length);
        System.arraycopy(colorP, 0, colorPo, 0, colorP.length);

        if (estimateReference == true) {
            referenceEstimation();
            estimateReference = false;
        }

        totalErrorMinimization(correctedChannel);
    }

// Iterative calibration procedure to equalize output color between frames

    void radiometricCalibration(int channel) {

        // Fills only this channel's block at offset channel * 7, and other blocks keep their
        // current values. Channel 3 matches no case and loads only the central point below.
        switch (channel) {
            case 0: {
                System.arraycopy(rY, 0, radialP, 0, rY.length);
                System.arraycopy(cY, 0, colorP, 0, cY.length);
                // When iterateSigma is checked, the channel's current coefficients serve as their
                // own step sizes, so a coefficient of 0 is never perturbed.
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(cY, 0, sigma_c, 0, sigma_cY.length);
                } else {
                    System.arraycopy(sigma_rY, 0, sigma_r, 0, sigma_rY.length);
                    System.arraycopy(sigma_cY, 0, sigma_c, 0, sigma_cY.length);
                }
            }
            break;
            case 1: {
                System.arraycopy(rU, 0, radialP, rU.length, rU.length);
                System.arraycopy(cU, 0, colorP, cU.length, cU.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                } else {
                    System.arraycopy(sigma_rU, 0, sigma_r, sigma_rU.length, sigma_rU.length);
                    System.arraycopy(sigma_cU, 0, sigma_c, sigma_cU.length, sigma_cU.length);
                }
            }
            break;
            case 2: {
                System.arraycopy(rV, 0, radialP, 2 * rV.length, rV.length);
                System.arraycopy(cV, 0, colorP, 2 * cV.length, cV.length);
                if (iterateSigma.getState() == true) {
                    System.arraycopy(rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                } else {
                    System.arraycopy(sigma_rV, 0, sigma_r, 2 * sigma_rV.length, sigma_rV.length);
                    System.arraycopy(sigma_cV, 0, sigma_c, 2 * sigma_cV.length, sigma_cV.length);
                }
            }
            break;
        }
        // The central point always occupies the last two slots, whatever the channel.
        radialP[radialP.length - 2] = central_point_x;
        radialP[radialP.length - 1] = central_point_y;

        // Snapshot taken before minimization, because mutation perturbs around radialPo/colorPo,
        // not radialP/colorP.
        System.arraycopy(radialP, 0, radialPo, 0, radialP.length);
        System.arraycopy(colorP, 0, colorPo, 0, colorP.length);

        // Runs once per request, and clearing the flag makes later calls reuse the same
        // references.
        if (estimateReference == true) {
            referenceEstimation();
            estimateReference = false;
        }

        totalErrorMinimization(channel);
    }

    // Corrected value: v + (radial polynomial in distance from central point) * (polynomial in v)
    private double colorDistortionPixel(int channel, int x, int y, int v, double[] radialParam, double[] colorParam) {
        // radialParam is three blocks of (nR - 2) / 3 coefficients followed by the central point
        // x, y, and colorParam is three blocks of nC / 3. With 7 per channel, channel 1 uses
        // entries 7..13: radial = sum p[7+i] * r^i, color = sum c[7+i] * v^i. All-zero
        // coefficients return v unchanged.
        int nR = radialParam.length;
        int nC = colorParam.length;
        double dx = x - radialParam[nR - 2];
        double dy = y - radialParam[nR - 1];
        double r = Math.sqrt(dx * dx + dy * dy);
        double result = v;
        if (r < 0.0d)
            return result;
        int nR_channel = (nR - 2) / 3;
        int nC_channel = nC / 3;
        int nR_join = channel * nR_channel;
        int nC_join = channel * nC_channel;
        int i, j;
        double radial = 0.d;
        double color = 0.d;
        i = 0;
        while (i < nR_channel) {
            double r_addendum = 1.d;
            j = 0;
            while (j < i) {
                r_addendum *= r;
                j++;
            }
            radial += r_addendum * radialParam[nR_join + i];
            i++;
        }

        i = 0;
        while (i < nC_channel) {
            double c_addendum = 1.d;
            j = 0;
            while (j < i) {
                c_addendum *= v;
                j++;
            }
            color += c_addendum * colorParam[nC_join + i];
            i++;
        }
        result = v + radial * color;
        return result;
    }

    /**
     * Sum of squared differences between corrected values and reference_color over one frame.
     */
    double frameTotalError(int channel, int frame_number, double reference_color) {

        int x, y;
        double error = 0.d;
        double frameErrorTotal = 0.d;
        byte[] Pixel = new byte[movieFrameSize];
        double new_value;
        try {
            // Frames lie back to back after calibFP, movieFrameSize bytes each. On a read error
            // the trace is printed and the sum still runs over Pixel.
            dbin.seek(calibFP + frame_number * movieFrameSize);
            dbin.read(Pixel);
        } catch (IOException ioe) { // Catch I/O exceptions
            ioe.printStackTrace();
        } // try
        int smoothVal = smoothSlider.getValue();
        int smoothOfs = 0;
        // While smoothing is on, a border of 1 pixel, or 2 for mask index 2 and up, is left out of
        // the sum.
        if (smoothVal != 0) {
            smoothOfs = 1;
            if (maskSelector.getSelectedIndex() >= 2)
                smoothOfs = 2;
        }
        for (x = smoothOfs; x < movWidth - smoothOfs; x++)
            for (y = smoothOfs; y < movHeight - smoothOfs; y++) {
                // Pixels are interleaved three bytes each, so (x, y, channel) sits at 3 * (x + y *
                // movWidth) + channel. 0xff maps the signed byte to 0..255.
                new_value = colorDistortionPixel(channel, x, y, (0xff & Pixel[3 * x + 3 * y * movWidth + channel]),
                        radialP, colorP);
                frameErrorTotal = new_value - reference_color;
                error += frameErrorTotal * frameErrorTotal;
            }
        return error;
    }

    Random random = new Random();

    void mutateCorrectionParameters(int channel) {
        int k;
        // Channel 3 moves only the central point, with standard deviation sigma_central_point.
        if (channel == 3) {
            radialP[radialPo.length - 2] = radialPo[radialPo.length - 2]
                    + sigma_central_point *  random.nextGaussian();
            radialP[radialPo.length - 1] = radialPo[radialPo.length - 1]
                    + sigma_central_point *  random.nextGaussian();
        } else {
            // Only coefficients 0 to 4 of the channel's block are perturbed, and indices 5 and 6
            // are never written here. Each step is Gaussian around the last accepted value in
            // radialPo/colorPo with standard deviation scaleFactor * sigma, e.g. 0.1 * 1.0e-2 =
            // 1.0e-3 for the constant radial term.
            for (k = 0; (k < rU.length) && (k <= 4); k++)
                radialP[k + channel * rU.length] = radialPo[k + channel * rU.length] + scaleFactorP[channel]
                        * sigma_r[k + channel * rU.length] *  random.nextGaussian();
            for (k = 0; (k < cU.length) && (k <= 4); k++)
                colorP[k + channel * cU.length] = colorPo[k + channel * cU.length] + scaleFactorC[channel]
                        * sigma_c[k + channel * cU.length] * random.nextGaussian();

        }
    }

    // Simulated annealing; channel 3 optimizes the central point
    void totalErrorMinimization(int channel) {

        double residualEnergy = 0.d;
        int consecutiveFrames;
        int initialFrame;
        int referenceTable;
        int I_channel;
        if (channel == 3) {
            double trialEnergy;
            System.out.println("Optimize central point");
            // Moving the central point changes every channel's correction, so this energy sums all
            // three channels over all references.
            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                for (I_channel = 0; I_channel < 3; I_channel++)
                    residualEnergy += frameTotalError(I_channel, ((Integer) startColor.get(referenceTable)).intValue(), ((double[])
                            referenceColor.get(referenceTable))[I_channel]);
            System.out.println("Initial energy: " + residualEnergy);
            consecutiveFrames = Integer.MAX_VALUE;
            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++) {
                initialFrame = ((Integer) startColor.get(referenceTable)).intValue();
                int finalFrame = ((Integer) endColor.get(referenceTable)).intValue();
                if ((finalFrame - initialFrame) < consecutiveFrames)
                    consecutiveFrames = finalFrame - initialFrame;
            }
            System.out.println("Frames same color: " + consecutiveFrames);
            // The start temperature scales with the initial energy, and with the defaults t =
            // residualEnergy * 0.02. An energy of 500000 gives t = 10000 and delta_t = 100, which
            // is 100 cooling steps. Below an energy of 50 the int cast gives 0 and no trial runs.
            int t = (int) (temperatureBase * residualEnergy / energyBase);
            int delta_t = t / this.iterationNumber;
            // The floor of 1 makes t reach 0 and the loop end even when t < iterationNumber.
            if (delta_t < 1)
                delta_t = 1;
            int trialNumber;
            // Trial i scores frame start + i, so each trial in a cooling step uses a different
            // frame. Capping at the shortest start-to-end span keeps start + i before every
            // reference's end frame. With no references, consecutiveFrames stays Integer.MAX_VALUE
            // and maxNumberOfFrames applies.
            if (consecutiveFrames < maxNumberOfFrames)
                trialNumber = consecutiveFrames;
            else
                trialNumber = maxNumberOfFrames;
            while (t > 0) {
                for (int i = 0; i < trialNumber; i++) {
                    mutateCorrectionParameters(channel);
                    trialEnergy = 0.d;
                    for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                        for (I_channel = 0; I_channel < 3; I_channel++)
                            trialEnergy += frameTotalError(I_channel,
                                    i + ((Integer) startColor.get(referenceTable)).intValue(), ((double[])
                                    referenceColor.get(referenceTable))[I_channel]);
                    double deltaEnergy = residualEnergy - trialEnergy;
                    // Metropolis rule: a lower-energy trial is always kept, and a worse one is
                    // kept with probability exp(-increase / t). At t = 1000, a trial worse by 100
                    // is kept about 90% of the time (exp(-0.1) ≈ 0.905), so uphill moves become
                    // rarer as t falls.
                    if (deltaEnergy > 0.d || this.random.nextDouble() < Math.exp(deltaEnergy / t)) {
                        // Only the central point is committed on acceptance, and channel
                        // coefficients are left as they are in this mode.
                        radialPo[radialPo.length - 2] = radialP[radialPo.length - 2];
                        radialPo[radialPo.length - 1] = radialP[radialPo.length - 1];
                        residualEnergy = trialEnergy;
                        System.out.println("T: " + t + "  Current energy: " + trialEnergy);
                    } // accept trial
                    try { // pauses simulation
                        Thread.sleep(20);
                    } catch (java.lang.InterruptedException ie) {
                    }
                }
                t = t - delta_t;
            }
            central_point_x = radialPo[radialPo.length - 2];
            central_point_y = radialPo[radialPo.length - 1];
            // Restores radialP from the accepted central point so a rejected last trial does not
            // remain.
            radialP[radialPo.length - 2] = radialPo[radialPo.length - 2];
            radialP[radialPo.length - 1] = radialPo[radialPo.length - 1];
            System.out.println("Central point x: " + central_point_x + " y:" + central_point_y);
            System.out.println("Final residual energy: " + residualEnergy);
        } else {
            System.out.println("Channel: " + channel);

            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                residualEnergy += frameTotalError(channel, ((Integer) startColor.get(referenceTable)).intValue(), ((double[])referenceColor.get(referenceTable))[channel]);
            System.out.println("Initial energy: " + residualEnergy);

            consecutiveFrames = Integer.MAX_VALUE;
            for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++) {
                initialFrame = ((Integer) startColor.get(referenceTable)).intValue();
                int finalFrame = ((Integer) endColor.get(referenceTable)).intValue();
                if ((finalFrame - initialFrame) < consecutiveFrames)
                    consecutiveFrames = finalFrame - initialFrame;
            }
            System.out.println("Frames same color: " + consecutiveFrames);
            // Same temperature schedule as the central-point branch: t = residualEnergy * 0.02
            // with the defaults.
            int t = (int) (temperatureBase * residualEnergy / energyBase);
            int delta_t = t / this.iterationNumber;
            if (delta_t < 1)
                delta_t = 1;
            double trialEnergy;
            int trialNumber;
            if (consecutiveFrames < maxNumberOfFrames)
                trialNumber = consecutiveFrames;
            else
                trialNumber = maxNumberOfFrames;
            while (t > 0) {
                for (int i = 0; i < trialNumber; i++) {

                    mutateCorrectionParameters(channel);
                    trialEnergy = 0.d;
                    for (referenceTable = 0; referenceTable < referenceColor.size(); referenceTable++)
                        trialEnergy += frameTotalError(channel, i + ((Integer) startColor.get(referenceTable)).intValue(), ((double[])referenceColor.get(referenceTable))[channel]);
                    double deltaEnergy = residualEnergy - trialEnergy;
                    if (deltaEnergy > 0.d || this.random.nextDouble() < Math.exp(deltaEnergy / t)) {
                        // Only the block of the channel being optimized is committed, so other
                        // channels' accepted values in radialPo and colorPo stay intact.
                        System.arraycopy(radialP, channel * rU.length, radialPo, channel * rU.length, rU.length);
                        System.arraycopy(colorP, channel * cU.length, colorPo, channel * cU.length, cU.length);
                        residualEnergy = trialEnergy;
                        System.out.println("T: " + t + "  Current energy: " + trialEnergy);
                    } // accept trial
                    try { // pauses simulation
                        Thread.sleep(20);
                    } catch (java.lang.InterruptedException ie) {
                    }
                }
                t = t - delta_t;
            }
            // The accepted block is written back to the per-channel arrays so the next calibration
            // starts from it. Channel 3 never reaches this branch.
            switch (channel) {
                case 0: {
                    System.arraycopy(radialPo, 0, rY, 0, rY.length);
                    System.arraycopy(colorPo, 0, cY, 0, cY.length);
                }
                break;
                case 1: {
                    System.arraycopy(radialPo, rU.length, rU, 0, rU.length);
                    System.arraycopy(colorPo, cU.length, cU, 0, cU.length);
                }
                break;
                case 2: {
                    System.arraycopy(radialPo, 2 * rV.length, rV, 0, rV.length);
                    System.arraycopy(colorPo, 2 * cV.length, cV, 0, cV.length);
                }
            }
            // Restores the working arrays from the accepted state so a rejected last trial does
            // not remain.
            System.arraycopy(radialPo, 0, radialP, 0, radialPo.length);
            System.arraycopy(colorPo, 0, colorP, 0, colorPo.length);
            System.out.println("Final residual energy: " + residualEnergy);
        }
    }
}
