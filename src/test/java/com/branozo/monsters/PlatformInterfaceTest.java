package com.branozo.monsters;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Real image decoding and encoding, as on a device (Robolectric 4.18's default graphics mode is LEGACY). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformInterfaceTest extends GameTestBase {

    @Test
    public void convertsImageBytesToJpegAndNonImageToEmpty() {
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] jpeg = PlatformInterface.convert2JPEGBytes(png.toByteArray(), png.size());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(6, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        byte[] text = "not an image".getBytes();
        assertEquals(0, PlatformInterface.convert2JPEGBytes(text, text.length).length);
    }
}
