/*
 * Holds the options for one plotting job as mutable fields that start at fixed defaults. Plain
 * getters and setters read and write them with no checks, so any value a caller passes is stored
 * exactly as given. The only method with logic is toString, which renders every field on a single
 * line. No field is tied to another here; useStaging and stagingConfiguration, for example, are
 * set independently of each other.
 */
package dto;

public class JobSettings {

    /**
     * String fields start as empty strings rather than null, so a getter returns "" until its
     * setter runs; a setter passed null does store null.
     */
    private String pathToChia = "";
    private String ssdFolder = "";
    private String ssd2Folder = "";
    /**
     * hddGroup defaults to null explicitly. stagingConfiguration has no initializer and so also
     * starts null, whatever useStaging holds.
     */
    private HddGroup hddGroup = null;
    private boolean useStaging = false;
    private StagingConfiguration stagingConfiguration;
    private String farmerKey = "";
    private String poolKey = "";
    private String contract = "";
    /**
     * Numeric defaults are one parallel plot, no delay and a plotIterations of -1. None of these
     * is range-checked, so the setters accept zero or negative numbers as readily as positive
     * ones.
     */
    private int numberOfParalelPlots = 1;
    private int delayBetweenPlots = 0;
    private int plotIterations = -1;
    /**
     * plottingRam starts at 3390, plottingThreads at 1 and plotSize at 32. Each is a plain int
     * that the setter overwrites without bounds.
     */
    private int plottingRam = 3390;
    private int plottingThreads = 1;
    private int plotSize = 32;
    /**
     * forceDeleteFolderBeforePlot defaults to true while disableBitfield defaults to false;
     * changing either only changes the stored flag in this class.
     */
    private boolean forceDeleteFolderBeforePlot = true;
    private boolean disableBitfield = false;
    /**
     * buckets defaults to 128 and, like the other ints, is replaced as given by setBuckets.
     */
    private int buckets = 128;



    public String getContract() {
        return contract;
    }

    public void setContract(String contract) {
        this.contract = contract;
    }

    public String getPathToChia() {
        return pathToChia;
    }

    public boolean isDisableBitfield() {
        return disableBitfield;
    }

    public void setDisableBitfield(boolean disableBitfield) {
        this.disableBitfield = disableBitfield;
    }

    public int getBuckets() {
        return buckets;
    }

    public void setBuckets(int buckets) {
        this.buckets = buckets;
    }

    public void setPathToChia(String pathToChia) {
        this.pathToChia = pathToChia;
    }

    public String getSsdFolder() {
        return ssdFolder;
    }

    public void setSsdFolder(String ssdFolder) {
        this.ssdFolder = ssdFolder;
    }

    public String getSsd2Folder() {
        return ssd2Folder;
    }

    public void setSsd2Folder(String ssd2Folder) {
        this.ssd2Folder = ssd2Folder;
    }

    public HddGroup getHddGroup() {
        return hddGroup;
    }

    public void setHddGroup(HddGroup hddGroup) {
        this.hddGroup = hddGroup;
    }

    public boolean isUseStaging() {
        return useStaging;
    }

    public void setUseStaging(boolean useStaging) {
        this.useStaging = useStaging;
    }

    public StagingConfiguration getStagingConfiguration() {
        return stagingConfiguration;
    }

    public void setStagingConfiguration(StagingConfiguration stagingConfiguration) {
        this.stagingConfiguration = stagingConfiguration;
    }

    public String getFarmerKey() {
        return farmerKey;
    }

    public void setFarmerKey(String farmerKey) {
        this.farmerKey = farmerKey;
    }

    public String getPoolKey() {
        return poolKey;
    }

    public void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }

    public int getNumberOfParalelPlots() {
        return numberOfParalelPlots;
    }

    public void setNumberOfParalelPlots(int numberOfParalelPlots) {
        this.numberOfParalelPlots = numberOfParalelPlots;
    }

    public int getDelayBetweenPlots() {
        return delayBetweenPlots;
    }

    public void setDelayBetweenPlots(int delayBetweenPlots) {
        this.delayBetweenPlots = delayBetweenPlots;
    }

    public int getPlotIterations() {
        return plotIterations;
    }

    public void setPlotIterations(int plotIterations) {
        this.plotIterations = plotIterations;
    }

    public int getPlottingRam() {
        return plottingRam;
    }

    public void setPlottingRam(int plottingRam) {
        this.plottingRam = plottingRam;
    }

    public int getPlottingThreads() {
        return plottingThreads;
    }

    public void setPlottingThreads(int plottingThreads) {
        this.plottingThreads = plottingThreads;
    }

    public int getPlotSize() {
        return plotSize;
    }

    public void setPlotSize(int plotSize) {
        this.plotSize = plotSize;
    }

    public boolean isForceDeleteFolderBeforePlot() {
        return forceDeleteFolderBeforePlot;
    }

    public void setForceDeleteFolderBeforePlot(boolean forceDeleteFolderBeforePlot) {
        this.forceDeleteFolderBeforePlot = forceDeleteFolderBeforePlot;
    }

    @Override
    public String toString() {
        // Appends all 18 fields in declaration order as name=value pairs inside
        // "JobSettings{...}". Null references print as "null" through StringBuilder.append, and
        // hddGroup and stagingConfiguration contribute whatever their own toString returns.
        // farmerKey, poolKey and contract are written out verbatim.
        final StringBuilder sb = new StringBuilder();
        sb.append("JobSettings{");
        sb.append("pathToChia=").append(pathToChia);
        sb.append(", ssdFolder=").append(ssdFolder);
        sb.append(", ssd2Folder=").append(ssd2Folder);
        sb.append(", hddGroup=").append(hddGroup);
        sb.append(", useStaging=").append(useStaging);
        sb.append(", stagingConfiguration=").append(stagingConfiguration);
        sb.append(", farmerKey=").append(farmerKey);
        sb.append(", poolKey=").append(poolKey);
        sb.append(", contract=").append(contract);
        sb.append(", numberOfParalelPlots=").append(numberOfParalelPlots);
        sb.append(", delayBetweenPlots=").append(delayBetweenPlots);
        sb.append(", plotIterations=").append(plotIterations);
        sb.append(", plottingRam=").append(plottingRam);
        sb.append(", plottingThreads=").append(plottingThreads);
        sb.append(", plotSize=").append(plotSize);
        sb.append(", forceDeleteFolderBeforePlot=").append(forceDeleteFolderBeforePlot);
        sb.append(", disableBitfield=").append(disableBitfield);
        // With every default in place the text ends ", forceDeleteFolderBeforePlot=true,
        // disableBitfield=false, buckets=128}" and begins "JobSettings{pathToChia=, ssdFolder=,",
        // since the empty strings print as nothing.
        sb.append(", buckets=").append(buckets);
        sb.append('}');
        return sb.toString();
    }
}
