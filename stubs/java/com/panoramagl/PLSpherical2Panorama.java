/* Stand-in for PanoramaGL (com.panoramagl, published on JitPack only, not on Maven Central); not the real library. */
package com.panoramagl;

/** A panorama made of one equirectangular image. */
public class PLSpherical2Panorama {
    PLImage image;

    public void setImage(PLImage image) {
        this.image = image;
    }
}
