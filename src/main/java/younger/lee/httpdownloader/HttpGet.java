/*
 * Downloads one HTTP resource and tracks progress so another thread can poll it. getInfo opens a
 * first connection to read the content length and takes a default name from the URL's last '/'
 * segment. savetofile or save then streams the body in chunks of m_buffsize bytes, adding each
 * chunk to m_cur. save resets the count, size and name before connecting. Any failure in save or
 * savetofile sets m_failed, which nothing in this class clears.
 */
package younger.lee.httpdownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGet {
	String m_url;
	int m_size;
	/**
	 * Written by the downloading thread and read by pollers; volatile so each poll sees the latest
	 * byte count.
	 */
	volatile int m_cur;
	boolean m_failed;
	String m_deffilename;
	int m_buffsize = 1024*10;
	public HttpGet()
	{
		m_url = "";
	}
	public void setURL(String url)
	{
		m_url = url;
	}
	public int getFileSize()
	{
		return m_size;
	}
	public int getCurDownloaded()
	{
		return m_cur;
	}
	public boolean isFailed()
	{
		return m_failed;
	}
	public String getDefFilename()
	{
		return m_deffilename;
	}
	public void setBufferSize(int size)
	{
		m_buffsize = size;
	}
	public void getInfo()
	{
		try
		{
			URL url = new URL(m_url);
			HttpURLConnection httpurl = (HttpURLConnection)url.openConnection();
			httpurl.connect();
			m_size = httpurl.getContentLength();
			String str[] = m_url.split("/");
			// Splitting "a/b/song.mp3" on '/' gives "song.mp3". On an IOException this line is
			// skipped and the name keeps its earlier value, which is null on a fresh object.
			m_deffilename = str[str.length-1];
			httpurl.disconnect();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * save catches its own exceptions, so the catch below sees only errors from opening or closing
	 * the file.
	 */
	public void savetofile(String filename)
	{
		try
		{
			FileOutputStream fout = new FileOutputStream(new File(filename));
			save(fout);
			fout.close();
		}
		catch(Exception e)
		{
			m_failed = true;
			e.printStackTrace();
		}
	}
	public void save(OutputStream out)
	{
		m_cur = 0;
		m_size = 0;
		m_deffilename = "";
		byte[] buf = new byte[m_buffsize];
		try
		{
			URL url = new URL(m_url);
			HttpURLConnection httpurl = (HttpURLConnection)url.openConnection();
			httpurl.connect();
			m_size = httpurl.getContentLength();
			m_deffilename = httpurl.getHeaderField("filename");
			for(String s : httpurl.getHeaderFields().keySet())
			{
				String str =  httpurl.getHeaderField(s); 
				System.out.println(s + "=" + str);
			}
			BufferedInputStream bin = new BufferedInputStream(httpurl.getInputStream());
			while(true)
			{
				int size = bin.read(buf);
				if(size == -1)
				{
					break;
				}
				out.write(buf, 0, size);
				m_cur += size;
			}
			out.flush();
			bin.close();
			httpurl.disconnect();
		}
		catch(Exception e)
		{
			m_failed = true;
			e.printStackTrace();
		}
	}
}
