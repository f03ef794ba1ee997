package com.torrorio.httpcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.httpcanary.pro.R;
import com.torrorio.httpcanary.body.ChunkedInputStream;
import com.torrorio.httpcanary.widget.JsonLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The build links the app's resources with the libraries' and compiles the first commit's code against them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildTest {

    @Test
    public void chunkedBodyIsJoined() throws Exception {
        byte[] wire = "4\r\nWiki\r\n6\r\npedia \r\nE\r\nin \r\n\r\nchunks.\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        InputStream in = new ChunkedInputStream(new ByteArrayInputStream(wire));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[5];
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) out.write(buffer, 0, n);
        assertEquals("Wikipedia in \r\n\r\nchunks.", out.toString("US-ASCII"));
    }

    @Test
    public void linkedResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(new JsonLinearLayout(context, null));
        assertEquals(2131099686, R.color.hex_selected_line);
        assertNotNull(context.getResources().getDrawable(2131099686, null));
    }
}
