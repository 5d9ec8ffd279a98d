/*
 * Gives access to the current PersonalImage and to the GPUImageView container that shows it.
 */
package com.allefen.remo.ui;

import com.allefen.remo.db.PersonalImage;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

interface ISelfieUIController {
    PersonalImage getCurrentImage();

    void setImageContainer(GPUImageView imageContainer);

    GPUImageView getImageContainer();
}
