package dto;

/**
 * The operating systems that PlotRunner knows how to run the plotter on.
 */
public enum OS_TYPE {
    WINDOWS,
    LINUX
}
