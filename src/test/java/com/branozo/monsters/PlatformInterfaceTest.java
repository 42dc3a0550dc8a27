/*
 * Checks three PlatformInterface helpers. convert2JPEGBytes is checked on real PNG input.
 * trackRegisterEvent and trackPurchaseEvent are checked through the calls that EventUtils records.
 */
package com.branozo.monsters;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ss.android.common.lib.EventUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Image bytes to JPEG, in Robolectric's default graphics mode (as every other test runs). */
public class PlatformInterfaceTest extends GameTestBase {

    @Test
    public void convertsImageBytesToJpeg() {
        // A 6×4 solid red bitmap compressed to PNG serves as the input image.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The length passed is the PNG's byte count, i.e. the whole buffer.
        byte[] jpeg = PlatformInterface.convert2JPEGBytes(png.toByteArray(), png.size());
        // FF D8 is the JPEG start-of-image marker, so these two bytes show the output really is
        // JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // A decoded width of 6 shows the image size survives the conversion.
        assertEquals(6, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void registerEventCarriesTheGamesPlatform() {
        PlatformInterface.trackRegisterEvent("wechat");
        // The analytics call gets the platform name given plus a true flag.
        assertEquals(Arrays.asList("wechat:true"), EventUtils.registers());
    }

    @Test
    public void purchaseEventReachesTheAnalyticsSdkInSignatureOrder() {
        PlatformInterface.trackPurchaseEvent("{\"product_id\":\"gems_120\",\"product_name\":\"120 Gems\","
                + "\"currency\":\"EUR\",\"product_type\":2,\"product_num\":1,\"pay_channel\":5,"
                + "\"is_success\":1,\"real_money\":4.99}");
        // Fields arrive in the order product_type, name, id, num, pay_channel, currency, success
        // and money. is_success 1 becomes true, and real_money 4.99 becomes 4, with the fraction
        // dropped.
        assertEquals(Arrays.asList("2 120 Gems gems_120 1 5 EUR true 4"), EventUtils.purchases());
    }
}
