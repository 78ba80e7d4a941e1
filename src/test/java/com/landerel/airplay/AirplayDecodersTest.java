package com.landerel.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landerel.airplay.decoder.bplist.BinaryPlist;
import com.landerel.airplay.decoder.h264sps.DecodeSPS;
import com.landerel.airplay.decoder.h264sps.SequenceParameterSet;
import com.landerel.airplay.decoder.xml.Attribute;
import com.landerel.airplay.decoder.xml.AttributeList;
import com.landerel.airplay.decoder.xml.XML;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Rules of the plist and SPS readers that the HTTP and mirror services rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AirplayDecodersTest {

  @Test
  public void slideshowPlistIsReadFlatAndThemesAreWrittenAsOneDictEach() throws Exception {
    // /slideshows/1 reads slideDuration and theme from the nested settings dict
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
        + "<key>settings</key><dict><key>slideDuration</key><integer>3</integer>"
        + "<key>theme</key><string>Classic</string></dict>"
        + "<key>state</key><string>playing</string></dict></plist>";
    AttributeList list = XML.xmlParse(xml);
    assertEquals("3", list.getAttribute("slideDuration").getValue());
    assertEquals("Classic", list.getAttribute("theme").getValue());
    assertEquals("playing", list.getAttribute("state").getValue());

    Vector<Attribute> themes = new Vector<Attribute>();
    themes.add(new Attribute("key", "Classic"));
    themes.add(new Attribute("name", "Classic"));
    themes.add(new Attribute("key", "Reflections"));
    themes.add(new Attribute("name", "Reflections"));
    AttributeList features = new AttributeList();
    features.add(new Attribute("themes", themes));
    String out = new XML().getXmlContentDictMode(features).replace("\n", "");
    assertTrue(out, out.contains("<key>themes</key><array>"
        + "<dict><key>key</key><string>Classic</string><key>name</key><string>Classic</string></dict>"
        + "<dict><key>key</key><string>Reflections</string><key>name</key><string>Reflections</string></dict>"
        + "</array>"));
  }

  @Test
  public void binaryPlistRejectsOtherAndCutBodies() throws Exception {
    byte[] good = AirReceiverTest.bplist(new java.util.LinkedHashMap<String, Object>(
        java.util.Collections.singletonMap("Content-Location", (Object) "http://media.invalid/a.mp4")));
    for (byte[] bad : new byte[][] {"<plist>text</plist> and more bytes to be long".getBytes(),
        Arrays.copyOf(good, good.length - 1), new byte[0]}) {
      try {
        BinaryPlist.decode(bad);
        fail("decoded " + Arrays.toString(bad));
      } catch (IOException expected) {
        // the /play and /action handlers catch this and play nothing
      }
    }
  }

  @Test
  public void spsGivesMacroblocksAndCropOf1080p() {
    // 120x68 macroblocks (1920x1088), frame cropping bottom 4 (x2 pixels): 1920x1080
    AirReceiverTest.BitWriter w = new AirReceiverTest.BitWriter();
    w.bits(0x67, 8).bits(100, 8).bits(0, 8).bits(40, 8);
    w.ue(0).ue(1).ue(0).ue(0).bits(0, 1).bits(0, 1); // high profile: 4:2:0, 8 bit, no scaling lists
    w.ue(2).ue(0).ue(2).ue(4).bits(0, 1).ue(119).ue(67);
    w.bits(1, 1).bits(1, 1).bits(1, 1).ue(0).ue(0).ue(0).ue(4).bits(0, 1).bits(1, 1);
    SequenceParameterSet sps = new DecodeSPS(w.toByteArray()).ff_h264_decode_seq_parameter_set();
    assertEquals(6, sps.log2_max_frame_num);
    assertEquals(1920, sps.mb_width * 16 - 2 * (int) sps.crop_left - 2 * (int) sps.crop_right);
    assertEquals(1080, sps.mb_height * 16 - 2 * (int) sps.crop_top - 2 * (int) sps.crop_bottom);
  }
}
