/*
 * Represents a color as red, green, blue and alpha channels, each held as a double clamped to
 * 0..1. It converts between that form and 0..255 integer components, a packed 24-bit value or hex
 * string, and SWT's Color and RGB types. Every constructor and every 8-bit setter funnels through
 * the double setters, which clamp through constrict, so the stored channels stay inside 0..1.
 * Static helpers derive new colors (luminance, saturation, lighten, darken, HSV, HSL) and measure
 * existing ones (hue, intensity, value, saturation, perceived brightness); the deriving helpers
 * return new instances and leave the argument untouched.
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class ViColor {
    // Variables
    private double mRed;
    private double mGreen;
    private double mBlue;
    private double mAlpha;

    // Init
    public ViColor() {
        // Opaque black: all color channels 0 and alpha 1.
        setRed(0);
        setGreen(0);
        setBlue(0);
        setAlpha(1);
    }

    /**
     * Components are fractions in 0..1; out-of-range values are clamped by the setters, and alpha
     * is fixed at opaque.
     */
    public ViColor(double red, double green, double blue) {
        setRed(red);
        setGreen(green);
        setBlue(blue);
        setAlpha(1);
    }

    public ViColor(double red, double green, double blue, double alpha) {
        setRed(red);
        setGreen(green);
        setBlue(blue);
        setAlpha(alpha);
    }

    /**
     * Components are 0..255 and divided by 255. Java picks this overload for int arguments, so new
     * ViColor(1, 0, 0) gives a red of 1/255, not full red; the generators below pass 1.0 and 0.0
     * to reach the double overload.
     */
    public ViColor(int red, int green, int blue) {
        setRed8(red);
        setGreen8(green);
        setBlue8(blue);
        setAlpha(1);
    }

    /**
     * Same as the three-int form, but alpha is also given on the 0..255 scale, so 128 becomes
     * about 0.502.
     */
    public ViColor(int red, int green, int blue, int alpha) {
        setRed8(red);
        setGreen8(green);
        setBlue8(blue);
        setAlpha8(alpha);
    }

    /**
     * Reads the SWT color's 0..255 components; the result is opaque (alpha 1) whatever the source.
     */
    public ViColor(Color rgb) {
        setRed8(rgb.getRed());
        setGreen8(rgb.getGreen());
        setBlue8(rgb.getBlue());
        setAlpha(1);
    }

    public ViColor(RGB rgb) {
        // SWT RGB fields are 0..255 ints, so this delegates to the three-int constructor.
        this(rgb.red, rgb.green, rgb.blue);        
    }

    // Private
    private double constrict(double what) {
        // Clamps into 0..1: -0.2 becomes 0 and 1.7 becomes 1.
        return Math.max(0, Math.min(what, 1));
    }

    // Accessors
    public double red() {
        return mRed;
    }

    public double green() {
        return mGreen;
    }

    public double blue() {
        return mBlue;
    }

    public void setRed(double red) {
        mRed = constrict(red);
    }

    public void setGreen(double green) {
        mGreen = constrict(green);
    }

    public void setBlue(double blue) {
        mBlue = constrict(blue);
    }

    public double alpha() {
        return mAlpha;
    }

    public void setAlpha(double alpha) {
        mAlpha = constrict(alpha);
    }

    // Conversions
    public int value24Bit() {
        // Packs the rounded 8-bit channels as 0xRRGGBB, ignoring alpha. Example: red 1.0, green
        // 0.5, blue 0 gives 255, 128 (127.5 rounds up) and 0, so 255*65536 + 128*256 = 16744448.
        int result = red8() * 256 * 256 + green8() * 256 + blue8();

        return result;
    }

    public String toHexString() {
        // Integer.toHexString drops leading zeros and uses lowercase digits, so pure blue gives
        // ff; the loop left-pads to six digits, giving 0000ff.
        String result = Integer.toHexString(value24Bit());

        for (int i = result.length(); i < 6; i++) {
            result = "0".concat(result);
        }

        return result;
    }

    public RGB toSWTRGB() {
        // SWT's RGB has no alpha, so alpha is dropped here.
        return new RGB(red8(), green8(), blue8());
    }

    // Comparisions
    public boolean equals(ViColor toColor) {
        // Compares only red, green and blue by exact double equality; alpha is not considered, and
        // two colors that round to the same 8-bit values can still compare unequal.
        if (
            toColor.red() == red() && 
            toColor.green() == green() &&
            toColor.blue() == blue()
        ) {
            return true;
        }

        return false;
    }

    // 8 Bit Accessors
    public int red8() {
        // Scales to 0..255 and rounds to nearest: 0.5 gives 127.5, which Math.round takes to 128.
        return (int) Math.round(255 * red());
    }

    public int green8() {
        return (int) Math.round(255 * green());
    }

    public int blue8() {
        return (int) Math.round(255 * blue());
    }

    public int alpha8() {
        return (int) Math.round(255 * alpha());
    }

    public void setRed8(int component) {
        // The cast to double keeps the division from truncating to 0 or 1; the setter then clamps,
        // so 300 becomes 1.0 and -5 becomes 0.
        setRed((double) component / 255);
    }

    public void setGreen8(int component) {
        setGreen((double) component / 255);
    }

    public void setBlue8(int component) {
        setBlue((double) component / 255);
    }
    
    public void setAlpha8(int component) {
        setAlpha((double) component / 255);
    }
    
    /**
     * Maps a hue fraction h to one channel value between p and q. The hue is wrapped into 0..1 by
     * a single add or subtract of 1. The channel then rises linearly from p to q over the first
     * sixth, stays at q until one half, falls back toward p until two thirds, and stays at p after
     * that. Example: h=0.5 skips the first two tests and gives p + (q-p)*(2/3-0.5)*6, which is q
     * up to float rounding of 2.0f/3.0f.
     */
    public static double hueToRGB(double p, double q, double h) {
    	double temp1, temp2;
        
    	// temp2 is reassigned whenever temp1 is wrapped, so both hold the same wrapped hue in the
    	// tests below.
    	temp1 = h;
		temp2 = h;

		if (temp1 < 0.0){
			temp1 += 1.0;
			temp2 = temp1;
        }

		if (temp1 > 1.0){
			temp1 -= 1.0;
			temp2 = temp1;
        }

		if ((6.0 * temp1) < 1.0){
			return p + (q - p) * 6.0 * temp1;
        }
                		
		if ((2.0 * temp2) < 1.0){
			return q;
        }
                		
		if ((3.0 * temp2) < 2.0){
			return p + (q - p) * ((2.0f / 3.0f) - temp1) * 6.0;
        }
                		
		return p;
    }

    private static double blend(double c1, double c2, double k) {
		// Linear interpolation from c1 at k=0 to c2 at k=1.
		return (c1 * (1 - k) + c2 * k) / 1;
    }    
    
    // Generators
    public static ViColor blackColor() {
        return new ViColor(0.0, 0.0, 0.0);
    }

    public static ViColor midGrayColor() {
        // 0.5 per channel; red8 and the other 8-bit accessors round this to 128.
        return new ViColor(0.5, 0.5, 0.5);
    }

    public static ViColor whiteColor() {
        return new ViColor(1.0, 1.0, 1.0);
    }

    public static ViColor redColor() {
        return new ViColor(1.0, 0.0, 0.0);
    }

    public static ViColor greenColor() {
        return new ViColor(0.0, 1.0, 0.0);
    }

    public static ViColor blueColor() {
        return new ViColor(0.0, 0.0, 1.0);
    }

    public static ViColor yellowColor() {
        return new ViColor(1.0, 1.0, 0.0);
    }

    public static ViColor colorWithLuminance(ViColor color, double k) {
    	// Scales every channel toward black by k after clamping k to 0..1: k=0.5 turns (1.0, 0.6,
    	// 0.2) into (0.5, 0.3, 0.1). The result is opaque.
    	k = Math.max(0, Math.min(k, 1));
    	
        return new ViColor(color.red() * k, color.green() * k, color.blue() * k);
    }

    public static ViColor colorWithSaturation(ViColor color, double k) {
    	// Moves each channel that is below the brightest one toward it. k is clamped to 0..1 and
    	// then inverted, so k=1 returns the input channels unchanged and k=0 gives a gray at the
    	// brightest channel's level.
    	double greatestChannel = 0;
    	double r = 0;
    	double g = 0;
    	double b = 0;
        
    	k = Math.max(0, Math.min(k, 1));
    	
    	// greatestChannel starts at 0, so black yields 0 and no channel is raised.
    	if (color.red() > greatestChannel) {
    		greatestChannel = color.red();
        }
    	
    	if (color.green() > greatestChannel) {
    		greatestChannel = color.green(); 
        }
    	
    	if (color.blue() > greatestChannel) {
    		greatestChannel = color.blue();
        }
    		
    	k = 1 - k;
    	
        // Example with k=0.25 on (1.0, 0.2, 0.6): the greatest channel is 1.0 and the inverted k
        // is 0.75. Red stays 1.0, green becomes 0.2+0.8*0.75=0.8 and blue becomes
        // 0.6+0.4*0.75=0.9.
        if (color.red() < greatestChannel) {
            double distance = greatestChannel - color.red();
            r = color.red() + (distance * k);
        } else {
            r = color.red();
        }
    	
        if (color.green() < greatestChannel) {
            double distance = greatestChannel - color.green();
            g = color.green() + (distance * k);
        } else {
            g = color.green();
        }
    	
        if (color.blue() < greatestChannel) {
            double distance = greatestChannel - color.blue();
            b = color.blue() + (distance * k);
        } else {
            b = color.blue();
        }
    		
        return new ViColor(r, g, b);
    }

    public static ViColor lightenColor(ViColor color, double k) {
        k = Math.max(0, Math.min(k, 1));
        
		// Blends each channel toward 1 (white): with k=0.5 a channel of 0.2 becomes
		// 0.2*0.5+1*0.5=0.6. k=0 leaves the color as is and k=1 gives white.
		double r = blend(color.red(), 1, k);
		double g = blend(color.green(), 1, k);
		double b = blend(color.blue(), 1, k);
		
		return new ViColor(r, g, b);
    }

    public static ViColor darkenColor(ViColor color, double k) {
        k = Math.max(0, Math.min(k, 1));
        
		// Blending toward 0 reduces to multiplying each channel by 1-k, so k=0.25 turns 0.8 into
		// 0.6.
		double r = blend(color.red(), 0, k);
		double g = blend(color.green(), 0, k);
		double b = blend(color.blue(), 0, k);
		
		return new ViColor(r, g, b);
    }  

    // HSV
    public static ViColor colorWithHSV(double hue, double saturation, double intensity) {
        double red;
        double green;
        double blue;

        // Only intensity is clamped here, not saturation; the final clamp below catches channels
        // pushed out of range, such as a negative p when saturation exceeds 1.
        if (intensity < 0) {
        	intensity = 0;
        } else if (intensity > 1) {
        	intensity = 1;
        }

        // Hue arrives in degrees and becomes a 0..1 fraction.
        hue = hue / 360;

        // Zero saturation gives a gray at the intensity level, whatever the hue.
        if (saturation == 0) {
        	red = 1.0f * intensity;
        	green = 1.0f * intensity;
        	blue = 1.0f * intensity;
        } else {
        	// h is the hue in sixths of the wheel; i picks the sector and f is the position inside
        	// it. A hue of exactly 360 gives h=6 and is folded back to sector 0.
        	double h = hue * 6.0f;
        	if (h == 6.0f) {
        		h = 0;
        	}
        	// The cast truncates toward zero. Hues past 360 give an i of 6 or more, which, like
        	// any i outside 0..4, takes the default branch.
        	int i = (int) h;
        	double f = h - i;
        	double p = intensity * (1.0f - saturation);
        	double q = intensity * (1.0f - saturation * f);
        	double t = intensity * (1.0f - (saturation * (1.0f - f)));
                    
        	// Example: hue 90, saturation 1, intensity 1 gives h=1.5, i=1, f=0.5, p=0, q=0.5 and
        	// t=0.5, so case 1 yields (0.5, 1, 0).
        	switch (i) {
        	case 0:
        		red=intensity;
                green=t;
                blue=p;
                break;
            case 1:
                red=q;
                green=intensity;
                blue=p;
                break;
            case 2:
                red=p;
                green=intensity;
                blue=t;
                break;
            case 3: 
                red=p;
                green=q;
                blue=intensity;
                break;
            case 4:
                red=t;
                green=p;
                blue=intensity;
                break;
            default: 
                red=intensity;
                green=p;
                blue=q;
                break;
        	}
        }
            
        // Clamp the components to the 0..1 range
        red = Math.min(1, Math.max(0, red));
        green = Math.min(1, Math.max(0, green));
        blue = Math.min(1, Math.max(0, blue));

        return new ViColor(red, green, blue);
    }        
    
    public static ViColor colorWithHSL(double hue, double saturation, double lightness) {
        // Starts from opaque black; the setters below clamp each computed channel into 0..1.
        ViColor color = new ViColor();
            
        hue = hue / 360;

        if (saturation == 0) {
            color.setRed(lightness);
            color.setGreen(lightness);
            color.setBlue(lightness);
        } else {
            double q;
            double p;
                    
            // q is the upper channel bound and p=2L-q the lower one; with saturation 1 and
            // lightness 0.5, q=1 and p=0.
            if (lightness < 0.5) {
                q=lightness * (1 + saturation);
            } else {
            	q=(lightness + saturation);
                q-=(lightness * saturation);
            }
                    
        	p=2 * lightness - q;
            // The three channels read the same ramp a third of the wheel apart. For hue 0 with p=0
            // and q=1, red samples 1/3 and gets q=1, while green samples 0 and gets p=0.
            color.setRed(hueToRGB(p,q,hue + (1.0f / 3.0f)));
            color.setGreen(hueToRGB(p,q,hue));
            color.setBlue(hueToRGB(p,q,hue - (1.0f / 3.0f)));
        }
        
        return color;
    }        

    public static double getHue(ViColor color) {
        // return range = (0 to 360)
    	double result = 0;

    	double r = color.red();
    	double g = color.green();
    	double b = color.blue();

    	// Returns degrees 0..360 through the channel orderings, one per 60-degree sector; (1.0,
    	// 0.5, 0) falls in this case and gives 60*(0.5-0)/(1-0)=30. A gray, where all channels
    	// match, gives 0.
    	if(r >= g && g >= b) {
    		result = (r == b) ? 0 : 60 * (g - b) / (r - b);
    	}
				
    	if(g > r && r >= b) {
    		result = 60 * (2 - ((r - b) / (g - b)));
    	}
				
    	if(g >= b && b > r) {
    		result = 60 * (2 + ((b - r) / (g - r)));
    	}
				
    	if(b > g && g > r) {
    		result = 60 * (4 - ((g - r) / (b - r)));
    	}
				
    	if(b > r && r >= g) {
    		result = 60 * (4 + ((r - g) / (b - g)));
    	}
				
    	if(r >= b && b > g) {
    		result = 60 * (6 - ((b - g) / (r - g)));
    	}
		
    	return result;
    }        
    
    public static double getIntensity(ViColor color) {
        // return range = (0 to 1)
    	double r = color.red();
    	double g = color.green();
    	double b = color.blue();
		
        if (r < 0 && g < 0 && b < 0 || r > 1 || g > 1 || b > 1) {
            return 0;
        }
		
    	// Averages the largest and smallest channel (HSL lightness): (1.0, 0.5, 0) gives 0.5.
    	double max = Math.max(r, b);
    	max = Math.max(max, g);
		
    	double min = Math.min(r, b);
    	min = Math.min(min, g);
		
    	return (max + min) / 2;
    }    
    
    
    public static double getValue(ViColor color) {
        // return range = (0 to 1)
    	double r = color.red();
    	double g = color.green();
    	double b = color.blue();
		
        // HSV value is the largest channel.
        double max = Math.max(r, b);
        max = Math.max(max, g);	
        	
    	return max;
    }
    
    public static double getSaturation(ViColor color) {
        // return range = (0 to 1)
    	double r = color.red();
    	double g = color.green();
    	double b = color.blue();

        
        if (r < 0 && g < 0 && b < 0 || r > 1 || g > 1 || b > 1) {
            return 0;
        }
		
        // HSV saturation is (max-min)/max: (1.0, 0.5, 0.25) gives 0.75/1.0=0.75.
        double max = Math.max(r, b);
        max = Math.max(max, g);	
		
        double min = Math.min(r, b);
        min = Math.min(min, g);
		
        double c = max - min;
        double result = 0;
		
        // Black has max 0; returning here avoids dividing by zero.
        if ((max == 0)) {
            return 0;
        }
    	
            result = c / max;
		
        return result;
    }    
    
    public static double perceivedBrightness(ViColor color) {
        // Weighted root of the squared channels. The weights .241, .691 and .068 sum to 1, so for
        // a gray the formula would give the shared channel value, which the else branch returns
        // directly.
        if (!isMonochrome(color)) {
            return Math.sqrt(color.red() * color.red() * .241 + color.green() * color.green() * .691 + color.blue() * color.blue() * .068);
        } else {
            return color.red();
        }
    }    
    
    // Tests
    public static boolean isMonochrome(ViColor color) {
        // Exact double equality: channels that differ by any fraction do not count as monochrome.
        if (
            color.red() == color.green() && 
            color.green() == color.blue()
        ) {
            return true;
        }
        
        return false;
    }    
    
    // Cloning
    @Override	
    public ViColor clone() {
        // Copies all four channels, alpha included, into a fresh instance.
        return new ViColor(red(), green(), blue(), alpha());
    }
}
