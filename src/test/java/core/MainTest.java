/*
 * Parses the job.json file in the working directory through Main.readSettings, checking values it
 * sets and a default kept for a field it omits.
 */
package core;

import static org.junit.Assert.assertEquals;

import dto.FILL_TYPE;
import dto.JobSettings;
import dto.OS_TYPE;
import org.junit.Test;

public class MainTest {

    @Test
    public void readsSampleSettingsKeepingDefaultsOfFieldsLeftOut() throws Exception {
        JobSettings settings = Main.readSettings("job.json");
        assertEquals("stubs/chia", settings.getPathToChia());
        assertEquals("plots/final2", settings.getHddGroup().getHdds().get(1));
        assertEquals(FILL_TYPE.SPREAD_EVENLY, settings.getHddGroup().getFillType());
        assertEquals(3390, settings.getPlottingRam());
        // The null last argument is accepted by the constructor; the manager derives a limit of 4
        // plots from these settings.
        assertEquals(4, new PlotManager(1, OS_TYPE.LINUX, settings, null).getMaxNumberOfPlots());
    }
}
