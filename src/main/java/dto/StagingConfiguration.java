package dto;

/**
 * Where plots go when a job uses staging instead of its final drives.
 */
public class StagingConfiguration {

    private String stagingFolder = "";

    public String getStagingFolder() {
        return stagingFolder;
    }

    public String toLogString() {
        return "StagingConfiguration{stagingFolder=" + stagingFolder + "}";
    }
}
