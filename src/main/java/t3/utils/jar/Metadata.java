/*
 * Holds build information read from a jar manifest's main attributes: setAttributes stores the
 * Attributes object and copies each recognised key into a typed field through the matching setter,
 * while setLongVersionNumber also splits a dotted version into three integers. Fields keep their
 * defaults when a key is absent, so getters can return -1, null or 0.
 */
package t3.utils.jar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;

import org.pmw.tinylog.Logger;

/**
 * Holds data from jar Metadata.
 *
 */
public class Metadata {

	/**
	 * -1 means no SoftwareId attribute has been applied.
	 */
	private int softwareId = -1;
	private Date buildTime = null;
	private String buildJdk = null;
	private Attributes attributes = null;

	private String buildCommit = null;
	private String buildCommitAbbrev = null;
	private String buildTag = null;
	private String longVersionNumber;
	
	private int majorVersion;
	private int minorVersion;
	private int incrementalVersion;

	public void setSoftwareId(int softwareId) {
		this.softwareId = softwareId;
	}

	public int getSoftwareId() {
		return softwareId;
	}

	public void setBuildTime(Date buildTime) {
		this.buildTime = buildTime;
	}

	public Date getBuildTime() {
		return buildTime;
	}

	public void setBuildJdk(String buildJdk) {
		this.buildJdk = buildJdk;
	}

	public String getBuildJdk() {
		return buildJdk;
	}

	public String getBuildCommit() {
		return buildCommit;
	}

	public void setBuildCommit(String buildCommit) {
		this.buildCommit = buildCommit;
	}

	public String getBuildCommitAbbrev() {
		return buildCommitAbbrev;
	}

	public void setBuildCommitAbbrev(String buildCommitAbbrev) {
		this.buildCommitAbbrev = buildCommitAbbrev;
	}

	public String getBuildTag() {
		return buildTag;
	}

	public void setBuildTag(String buildTag) {
		this.buildTag = buildTag;
	}
	
	
	/**
	 * Only a string with exactly three dot-separated parts updates the numeric parts: "1.2.3"
	 * gives 1, 2 and 3, while "1.2" leaves them unchanged. Parsing stops at the first non-numeric
	 * part and keeps the parts set before it, so "1.x.3" sets major to 1 only.
	 */
	public void setLongVersionNumber(String longVersionNumber) {
		this.longVersionNumber = longVersionNumber;
		
		String[] version =longVersionNumber.split("\\.");
		
		if (version.length == 3) {
			try {
				this.majorVersion = Integer.valueOf(version[0]);
				this.minorVersion = Integer.valueOf(version[1]);
				this.incrementalVersion = Integer.valueOf(version[2]);
			} catch (NumberFormatException e) {
			}
		}
	}
	
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	
	public int getIncrementalVersion() {
		return incrementalVersion;
	}
	

	public String getLongVersionNumber() {
		return longVersionNumber;
	}

	/**
	 * Prints a null build time as "null" through %tc and reports 0 attributes when none were set.
	 */
	public String toString() {
		return String.format(
				" SoftwareID: %d%n" + " BuildTime %tc%n" + " BuildJdk %s%n" + " (%d attributes)", getSoftwareId(),
				getBuildTime(), getBuildJdk(), null == attributes ? 0 : attributes.size());
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
		// Integer.valueOf throws NumberFormatException for a non-numeric value, which leaves this
		// method before any later key is read.
		String softwareId = attributes.getValue("SoftwareId");
		if (null != softwareId)
			setSoftwareId(Integer.valueOf(softwareId));

		String buildTimeString = attributes.getValue("Build-Time");
		if (null != buildTimeString) {
			try {
				// The value must match the pattern "yyyy-MM-dd HH:mm"; on a parse failure the
				// error is logged and the previous build time is kept.
				Date buildTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(buildTimeString);
				setBuildTime(buildTime);
			} catch (ParseException e) {
				Logger.error(e, "Date Formatting Issue");
			}
		}
		String buildJdk = attributes.getValue("Build-Jdk");
		if (null != buildJdk) {
			setBuildJdk(buildJdk);
		}

		String buildTag = attributes.getValue("BuildTag");
		if (null != buildTag) {
			setBuildTag(buildTag);
		}
		
		String bCommit = attributes.getValue("BuildCommit");
		if (null != bCommit) {
			setBuildCommit(bCommit);
		}
		
		String bCommitAbbrev = attributes.getValue("BuildCommitAbbrev");
		if (null != bCommitAbbrev) {
			setBuildCommitAbbrev(bCommitAbbrev);
		}
		
		String bLongVersionNumber = attributes.getValue("LongVersionNumber");
		if (null != bLongVersionNumber) {
			setLongVersionNumber(bLongVersionNumber);
		}
	}

	public Attributes getAttributes() {
		return attributes;
	}
}
