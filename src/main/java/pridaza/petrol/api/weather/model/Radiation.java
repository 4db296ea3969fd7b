/*
 * A plain data holder that reads and writes lum, uv and gamma values, with uv held as an int and
 * the other two as floats.
 */
package pridaza.petrol.api.weather.model;

public class Radiation {
    private float lum;
    private int uv;
    private float gamma;
    public Radiation() {
    }
    public float getLum() {
        return lum;
    }
    public void setLum(float lum) {
        this.lum = lum;
    }
    public int getUv() {
        return uv;
    }
    public void setUv(int uv) {
        this.uv = uv;
    }
    public float getGamma() {
        return gamma;
    }
    public void setGamma(float gamma) {
        this.gamma = gamma;
    }
}
