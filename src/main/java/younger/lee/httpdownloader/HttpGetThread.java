/*
 * Runs HttpGet.savetofile on its own thread. setDesFile must come before startDownload, because
 * run reads the target name.
 */
package younger.lee.httpdownloader;

public class HttpGetThread extends Thread{
	HttpGet m_httpget;
	String m_filename;
	public HttpGetThread(HttpGet httpget)
	{
		m_httpget = httpget;
	}
	public HttpGet getHttpGet()
	{
		return m_httpget;
	}
	public void startDownload()
	{
		start();
	}
	public void setDesFile(String filename)
	{
		m_filename = filename;
	}
	public void run()
	{
		super.run();
		m_httpget.savetofile(m_filename);
	}
}
