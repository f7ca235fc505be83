/*
 * Carries the recorded state of a single plot run as a mutable bean, covering its settings, phase
 * timings, progress and file locations. An instance is either built in one call through the full
 * constructor or created empty and filled through setters. In both cases plotterVersion, osType
 * and buckets are set only through their setters. Most fields are package-private, so other
 * classes in the dto package can also read or write them directly.
 */
package dto;

public class Plot {

	/**
	 * Fields declared without a modifier are package-private; only plotterVersion, osType and
	 * buckets are private and reachable solely through their accessors.
	 */
	String id;
	int threads;
	int ram;
	String status;
	int ph1Duration;
	int ph2Duration;
	int ph3Duration;
	int ph4Duration;
	/**
	 * copyTime is a long, but the full constructor takes it as an int and widens it, so only
	 * setCopyTime can store a value beyond the int range.
	 */
	long copyTime;
	int duration;
	String startTime;
	String endTime;
	int currentPhase;
	/**
	 * currentProgressPercents is explicitly 0, and the full constructor never assigns it, so both
	 * constructors leave it at 0 until setCurrentProgressPercents runs.
	 */
	int currentProgressPercents = 0;
	String filename;
	int runnerNumber;
	int iterationNumber;
	String source;
	String destination;
	boolean usedStaging;
	private String plotterVersion;
	private OS_TYPE osType;
	private int buckets;


	/**
	 * Assigns nineteen values by position. Several neighbours share a type, such as the four int
	 * phase durations or the String start and end times, so swapped arguments compile without
	 * error. The parameter named progress is what ends up in status.
	 */
	public Plot(String id, int threads, int ram, String progress, int ph1Duration, int ph2Duration, int ph3Duration,
			int ph4Duration, int copyTime, int duration, String startTime, String endTime, int currentPhase,
			String filename, int runnerNumber, int iterationNumber, String source, String destination, boolean usedStaging) {
		this.id = id;
		this.threads = threads;
		this.ram = ram;
		this.status = progress;
		this.ph1Duration = ph1Duration;
		this.ph2Duration = ph2Duration;
		this.ph3Duration = ph3Duration;
		this.ph4Duration = ph4Duration;
		this.copyTime = copyTime;
		this.duration = duration;
		this.startTime = startTime;
		this.endTime = endTime;
		this.currentPhase = currentPhase;
		this.filename = filename;
		this.runnerNumber = runnerNumber;
		this.iterationNumber = iterationNumber;
		this.source = source;
		this.destination = destination;
		this.usedStaging = usedStaging;
	}
	
	/**
	 * Leaves every field at its Java default: null for the strings and osType, 0 for the numbers
	 * and false for usedStaging.
	 */
	public Plot() {
		
	}

	public String getPlotterVersion() {
		return plotterVersion;
	}

	public OS_TYPE getOsType() {
		return osType;
	}

	public long getCopyTime() {
		return copyTime;
	}

	public void setCopyTime(long copyTime) {
		this.copyTime = copyTime;
	}

	public int getRunnerNumber() {
		return runnerNumber;
	}

	public void setRunnerNumber(int runnerNumber) {
		this.runnerNumber = runnerNumber;
	}

	public int getIterationNumber() {
		return iterationNumber;
	}

	public void setIterationNumber(int iterationNumber) {
		this.iterationNumber = iterationNumber;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public boolean isUsedStaging() {
		return usedStaging;
	}

	public void setUsedStaging(boolean usedStaging) {
		this.usedStaging = usedStaging;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getCurrentProgressPercents() {
		return currentProgressPercents;
	}

	public void setCurrentProgressPercents(int currentProgressPercents) {
		this.currentProgressPercents = currentProgressPercents;
	}

	public int getCurrentPhase() {
		return currentPhase;
	}

	public void setCurrentPhase(int currentPhase) {
		this.currentPhase = currentPhase;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	public int getRam() {
		return ram;
	}

	public void setRam(int ram) {
		this.ram = ram;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Writes into status; getStatus returns it and toString prints it under the label "progress".
	 */
	public void setStatus(String progress) {
		this.status = progress;
	}

	public int getPh1Duration() {
		return ph1Duration;
	}

	public void setPh1Duration(int ph1Duration) {
		this.ph1Duration = ph1Duration;
	}

	public int getPh2Duration() {
		return ph2Duration;
	}

	public void setPh2Duration(int ph2Duration) {
		this.ph2Duration = ph2Duration;
	}

	public int getPh3Duration() {
		return ph3Duration;
	}

	public void setPh3Duration(int ph3Duration) {
		this.ph3Duration = ph3Duration;
	}

	public int getPh4Duration() {
		return ph4Duration;
	}

	public void setPh4Duration(int ph4Duration) {
		this.ph4Duration = ph4Duration;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	@Override
	public String toString() {
		// Uses only id and status. For example, id "a1" with status "phase 2" gives "Plot [ID: a1,
		// progress: phase 2".
		return "Plot [ID: " + getId() + ", progress: " + getStatus();
	}

    public void setOsType(OS_TYPE osType) {
		this.osType = osType;
    }

	public void setPlotterVersion(String plotterVersion) {
		this.plotterVersion = plotterVersion;
	}

	/**
	 * buckets is private and assigned only here; it stays 0 on an instance until this setter is
	 * called.
	 */
	public void setBuckets(int buckets) {
    	this.buckets = buckets;
	}

	public int getBuckets() {
		return buckets;
	}

}
