package com.solsatra.android.ATT;

import static org.junit.Assert.assertEquals;

import com.solsatra.android.ATT.GloftLGolf2.launcher.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class LaunchersTest {
	@Parameters(name = "{0}")
	public static List<Object[]> versions() {
		return Arrays.asList(new Object[][] { { LauncherHost.VERSIONS[0] }, { LauncherHost.VERSIONS[1] }, { LauncherHost.VERSIONS[2] },
				{ LauncherHost.VERSIONS[3] }, { LauncherHost.VERSIONS[4] } });
	}

	private final LauncherHost host;

	public LaunchersTest(String version) throws Exception {
		host = new LauncherHost(version);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void startShowsTheDownloadPrompt() {
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, host.activity.getString(R.string.PROMPT_DOWNLOAD));
		System.out.println(host.version + " view " + host.content().getWidth() + "x" + host.content().getHeight());
	}
}
