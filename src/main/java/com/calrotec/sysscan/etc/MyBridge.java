/*
 * Client for a line-based TCP bridge that runs SQL on a remote database server. connect opens a
 * socket to the local or remote endpoint, reads a plain-text random value that completes the
 * session key, then sends the database credentials encrypted and expects "OK". query and update
 * each reconnect, check the channel with an echoed token in ready(), then send "Q" or "U" followed
 * by the SQL; after query, each next() call reads one encrypted JSON row. The static getters
 * decode Base64 field values from those rows into typed values. One instance holds a single
 * socket, stream pair and key, with no locking between calls.
 */
package com.calrotec.sysscan.etc;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBridge
{
	private static final int			TIMEOUT					= 25000;
	private static final int			TIMEOUT_LECTURA			= 25000;
	private static final boolean		ENCRIPTAT				= true;
	private static String				keyBase					= "KEY_PLACEHOLDER";
	public static final int				CONNEXIO_ACTUAL			= 0;
	public static final int				CONNEXIO_WIFI			= 1;
	public static final int				CONNEXIO_MOBIL			= 2;
	
	private Socket						socket;
	private BufferedReader				in;
	private PrintWriter					out;

	private String						myBridgeHostLocal;
	private Integer						myBridgePortLocal;
	private String						myBridgeHostRemot;
	private Integer						myBridgePortRemot;
	
	private String						mySqlHost;
	private Integer						mySqlPort;
	private String						mySqlDB;
	private String						mySqlUser;
	private String						mySqlPassword;

	private String						KEY;

	private int							prioritatConnexio;

	Crypto								crypto;

	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// Elements del bridge -------------------------------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------

	private boolean ready()
	{
		// The token is six zero-padded digits, so 42 becomes "000042", sent after "E". Lines are
		// read until one matches it, which skips anything else still queued; the result is false
		// once receive returns null, after a timeout or at end of stream.
		String token = String.format("%06d", new Random().nextInt(1000000));
		send("E" + token, ENCRIPTAT);
		try
		{
			String tk;
			while( (tk = receive( ENCRIPTAT )) != null )
			{
				if( tk.equals(token) )
				{
					Log.i("MyBridge.ready", "READY");
					return true;
				}
			}
			Log.e("MyBridge.ready", "NOT READY");
			return false;
		}
		catch (Exception e)
		{
			if (e.getMessage() != null)
				Log.e("MyBridge.ready", "NOT READY");
			return false;
		}
	}
	
	private void send(String txSend, boolean encrypted)
	{
		try
		{
			if (txSend != null)
			{
				if (encrypted)
				{
					out.println(crypto.encrypt(KEY, txSend));
					out.flush();
				}
				else
				{
					out.println(txSend);
					out.flush();
				}
			}
		}
		catch (Exception e)
		{
			if (e.getMessage() != null)
				Log.i("MyBridge.send", e.getMessage());
		}
	}

	/**
	 * Polls in.ready() and sleeps 1 ms after each empty poll, so with nothing to read it returns
	 * null after TIMEOUT polls, at least 25 seconds. It also returns null at end of stream or on
	 * an IOException. A line that cannot be decrypted is returned as received, so plain-text
	 * replies still reach the caller.
	 */
	private String receive(boolean encrypted) throws InterruptedException
	{
		int timeout = MyBridge.TIMEOUT;
		String rxRet = null;
		try
		{
			while (true)
			{
				if (in.ready())
				{
					rxRet = in.readLine();
					if (rxRet == null)
						return null;
					if (encrypted)
					{
						try
						{
							return crypto.decrypt(KEY, rxRet);
						}
						catch (Exception e)
						{
							if (e.getMessage() != null)
								e.printStackTrace();
							// Si no es pot desencriptar es retorna el text tal com s'ha rebut
							return rxRet;
						}
					}
					return rxRet;
				}
				if (timeout == 0)
					return null;
				Thread.sleep(1);
				timeout--;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return rxRet;
	}

	public MyBridge(String myBridgeHostLocal, Integer myBridgePortLocal
			, String myBridgeHostRemot, Integer myBridgePortRemot
			, String mySqlHost,	Integer mySqlPort, String mySqlDB, String mySqlUser, String mySqlPassword
		)
	{
		this.myBridgeHostLocal = myBridgeHostLocal;
		this.myBridgePortLocal = myBridgePortLocal;
		this.myBridgeHostRemot = myBridgeHostRemot;
		this.myBridgePortRemot = myBridgePortRemot;

		this.mySqlHost = mySqlHost;
		this.mySqlPort = mySqlPort;
		this.mySqlDB = mySqlDB;
		this.mySqlUser = mySqlUser;
		this.mySqlPassword = mySqlPassword;

		crypto = new Crypto();
		setPrioritatConnexio( CONNEXIO_ACTUAL );
	}

	public boolean connect()
	{
		return connect("L");
	}

	public boolean connect(String L)
	{
		// Reconnecting first sends "D" and closes the previous streams, so a new session never
		// shares the old socket.
		if (socket != null)
			disconnect();

		try
		{
			socket = new Socket();
			// The read timeout covers blocking reads; receive itself only calls readLine once
			// in.ready() reports data.
			socket.setSoTimeout(MyBridge.TIMEOUT_LECTURA);
			if (L.equals("L"))
				socket.connect( new InetSocketAddress(myBridgeHostLocal, myBridgePortLocal), MyBridge.TIMEOUT );
			else
				socket.connect( new InetSocketAddress(myBridgeHostRemot, myBridgePortRemot), MyBridge.TIMEOUT );
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
		}
		catch (Exception e)
		{
			socket = null;
			return false;
		}

		try
		{
			// The first line is read unencrypted because KEY is not known yet; KEY is then keyBase
			// followed by this value, so each session uses its own key.
			String random = receive(false);
			if (random == null)
			{
				socket = null;
				return false;
			}
			
			KEY = keyBase + random;

			// Credentials are sent in the order host, port, database, user, password, separated by
			// commas.
			send("C " + mySqlHost + "," + mySqlPort.toString() + "," + mySqlDB + "," + mySqlUser + "," + mySqlPassword, true);

			// A null reply (timeout) throws NullPointerException here, and the catch below clears
			// the socket and returns false.
			if( receive(ENCRIPTAT).equals("OK") )
			{
				Log.i("Connect", "OK");
				return true;
			}

			// Any reply other than "OK" returns false but leaves the socket open.
			Log.i("Connect", "ERROR");
			return false;
		}
		catch (Exception e)
		{
			socket = null;
			if (e.getMessage() != null)
				Log.i("MyBridge.connect", e.getMessage());
			else
				Log.i("MyBridge.connect", "Error en connexio");
		}
		return false;
	}

	public boolean query(String sql)
	{
		// The boolean from connect is not checked; only a cleared socket stops the request here,
		// and otherwise ready() decides.
		connect();
		if (socket == null)
			return false;

		if( ! ready() )
			return false;

		try
		{
			Log.i("Query", sql);
			// Result rows are not read here; the caller reads them one by one with next().
			send("Q " + sql, ENCRIPTAT);
		}
		catch (Exception e)
		{
			if (e.getMessage() != null)
				Log.e("MyBridge.query", e.getMessage());
		}
		// true only means the request was handed to send, which handles its own errors; it does
		// not report whether the query succeeded.
		return true;
	}

	public boolean update(String sql)
	{
		connect();
		if (socket == null)
			return false;

		if( ! ready() )
			return false;

		try
		{
			Log.i("Update", sql);
			send("U " + sql, ENCRIPTAT);
			// update expects exactly one reply: "OK" means success, and any other text is logged
			// as the error and gives false.
			String result = receive(ENCRIPTAT);
			if (result == null)
			{
				Log.e("MyBridge.update", "ERROR");
				return false;
			}

			if (result.equals("OK"))
			{
				Log.i("MyBridge.update", "OK");
				return true;
			}

			Log.e("MyBridge.update", result);
			return false;
		}
		catch (Exception e)
		{
			if (e.getMessage() != null)
				Log.e("MyBridge.update", e.getMessage());
		}
		return false;
	}

	/**
	 * Throws SQLException when there is no socket. It returns null on a timeout, on the "EOQ" end
	 * marker or on "ERROR", so null ends the row loop either way. Any other line must be a JSON
	 * object, or JSONException is thrown.
	 */
	public JSONObject next() throws InterruptedException, JSONException, SQLException
	{
		if (socket == null)
			throw new SQLException();
		
		String record = receive(ENCRIPTAT);

		if (record == null)
		{
			Log.e("MyBridge.next", "NULL");
			return null;
		}
		else
			if (record.equals("EOQ"))
			{
				Log.i("MyBridge.next", "EOQ");
				return null;
			}
			else
				if (record.equals("ERROR"))
				{
					Log.e("MyBridge.next", "ERROR");
					return null;
				}

		return new JSONObject(record);
	}

	/**
	 * "D" is sent before the streams close; send handles its own failures, so the closes still run
	 * when nothing was ever connected.
	 */
	public void disconnect()
	{
		try
		{
			Log.i("Disconnect", "");
			send("D", ENCRIPTAT);
			if (in != null)
			{
				in.close();
				in = null;
			}
			if (out != null)
			{
				out.close();
				out = null;
			}
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
			if (e.getMessage() != null)
				Log.i("MyBridge.disconnect", e.getMessage());
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------------
	// Funcions que tracten els raw que s'envien i es reben ----------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------------------------------------------------------------

	public static String esc(String _str)
	{
		// Backslashes are escaped first so the backslashes added before quotes are not doubled
		// again; for example O'Neil becomes O\'Neil.
		return _str.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\\'");
	}

	/**
	 * Field values arrive as Base64 text: "NDI=" decodes to "42" and gives 42. A missing field
	 * returns null without a log entry (its message contains "No value for"); any other failure,
	 * such as non-numeric text, is logged and also returns null.
	 */
	public static Integer getInt(JSONObject json, String field)
	{
		try
		{
			return Integer.valueOf(new String(Base64.decode(json.getString(field).getBytes(), Base64.DEFAULT)));
		}
		catch (Exception e)
		{
			if (! e.toString().contains("No value for") )
				Log.e("JSON", e.toString());
		}
		return null;
	}

	public static Long getLong(JSONObject json, String field)
	{
		try
		{
			return Long.valueOf(new String(Base64.decode(json.getString(field).getBytes(), Base64.DEFAULT)));
		}
		catch (Exception e)
		{
			if (!e.toString().contains("No value for"))
				Log.e("JSON", e.toString());
		}
		return null;
	}

	public static Double getDouble(JSONObject json, String field)
	{
		try
		{
			return Double.valueOf(new String(Base64.decode(json.getString(field).getBytes(), Base64.DEFAULT)));
		}
		catch (Exception e)
		{
			if (!e.toString().contains("No value for"))
				Log.e("JSON", e.toString());
		}
		return null;
	}

	public static BigDecimal getBigDecimal(JSONObject json, String field)
	{
		try
		{
			return new BigDecimal( new String( Base64.decode( json.getString(field).getBytes(), Base64.DEFAULT) ) );
		}
		catch (Exception e)
		{
			if (!e.toString().contains("No value for"))
				Log.e("JSON", e.toString());
		}
		
		return null;
	}
	
	public static String getString(JSONObject json, String field)
	{
		try
		{
			// ISO-8859-1 maps each decoded byte to one character, so no byte sequence fails to
			// decode.
			return new String(Base64.decode(json.getString(field).getBytes(), Base64.DEFAULT), "ISO-8859-1");
		}
		catch (Exception e)
		{
			if (!e.toString().contains("No value for"))
				Log.e("JSON", e.toString());
		}
		return null;
	}

	public static String getStringNotNull(JSONObject json, String field)
	{
		try
		{
			// A missing field makes getString throw, so the catch returns ""; unlike getString
			// above, this method never returns null.
			return json.getString(field) == null ? "" : new String(Base64.decode(json.getString(field).getBytes(), Base64.DEFAULT), "ISO-8859-1");
		}
		catch (Exception e)
		{
			if (!e.toString().contains("No value for"))
				Log.e("JSON", e.toString());
		}
		return "";
	}
	
	public static byte[] getBytes(JSONObject json, String field)
	{
		try
		{
			// Returns the decoded bytes without any charset conversion.
			return Base64.decode(json.getString(field).getBytes(), Base64.DEFAULT);
		}
		catch (Exception e)
		{
			if (!e.toString().contains("No value for"))
				Log.e("JSON", e.toString());
		}
		return null;
	}

	public int getPrioritatConnexio()
	{
		return prioritatConnexio;
	}

	public void setPrioritatConnexio( int prioritatConnexio )
	{
		this.prioritatConnexio = prioritatConnexio;
	}

}
