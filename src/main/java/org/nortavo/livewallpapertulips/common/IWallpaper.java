package org.nortavo.livewallpapertulips.common;

import android.content.Context;

import com.example.objLoader.TDModel;

/**
 * What a renderer knows of its host: the wallpaper service or the GL view it draws in.
 */
public interface IWallpaper {

    Context getContext();

    int getSurfaceWidth();

    int getSurfaceHeight();

    TDModel getModelTest();
}
