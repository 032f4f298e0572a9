package com.mivivia.view.player;

import static org.junit.Assert.*;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.host.MainWindow;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What of the equalizer runs unlicensed: its effects are off (AudioEffectManager's licence gate),
 * so the screen is not offered; the presets that the first setup writes, and the band settings'
 * frequency labels.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerViewTest {

	@Test
	public void firstSetupWritesTheFactoryPresets() throws Exception {
		MyTunesApp.getPlayer();
		MainWindow.waitFor(() -> MyTunesApp.getPrefs().getInt("q4nzm3tvmj", 0) == 3);
		String[] files = MyTunesApp.getContext().getFilesDir().list(EqualizerSettings.presetFilter(false));
		Arrays.sort(files);
		assertEquals(Arrays.asList("eq_Classical.meq", "eq_Flat.meq", "eq_Live.meq", "eq_Pop.meq", "eq_Rock.meq", "eq_Techno.meq"),
				Arrays.asList(files));
		EqualizerSettings rock = EqualizerSettings.load(false, EqualizerSettings.extractPresetName("eq_Rock.meq"));
		assertEquals("Rock", rock.name);
		assertEquals(7, rock.bandCount);
		assertEquals(4.0f, rock.bands[0].gain, 0f);
		assertEquals(-5.0f, rock.bands[3].gain, 0f);
		EqualizerView.deletePreset("Rock");
		assertFalse(Arrays.asList(MyTunesApp.getContext().getFilesDir().list()).contains("eq_Rock.meq"));
	}

	@Test
	public void bandFrequencyLabelsParseBack() {
		assertEquals(60, EqualizerView.parseFrequency("60Hz"));
		assertEquals(1200, EqualizerView.parseFrequency("1.2KHz"));
		assertEquals(15000, EqualizerView.parseFrequency("15KHz"));
		assertEquals(-1, EqualizerView.parseFrequency("loud"));
	}
}
