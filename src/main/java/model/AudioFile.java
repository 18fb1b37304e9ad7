package model;

/**
 * A recording in the audio folder: name, path, duration and creation time parsed from its file name.
 */
public class AudioFile
{
	String createTime;
	String path;
	String fileName;
	String duration;

	/**
	 * Stored as given. Duration and creation time are kept as text and shown unchanged.
	 */
	public AudioFile(String createTime, String path, String fileName, String duration)
	{
		this.createTime = createTime;
		this.path = path;
		this.fileName = fileName;
		this.duration = duration;
	}

	public String getName()
	{
		return fileName;
	}

	public String getPath()
	{
		return path;
	}

	public String getDuration()
	{
		return duration;
	}

	public String getCreateTime()
	{
		return createTime;
	}
}
