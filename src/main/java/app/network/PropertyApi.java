/*
 * Sends one HTTP request per method to a path appended to the base URL from
 * AppUtils.getMapiBaseUrl, and returns the response body as an InputStream. That stream is wrapped
 * in a GZIPInputStream when the server reports gzip encoding. Every method but getApiVersion sends
 * a POST with a form-style body holding the caller's hash, the method's own fields and the device
 * value from AppUtils.getAndroidId. The only shared state is the two static timeouts, which each
 * call reads afresh, and no method needs another to have run first. Any exception is printed and
 * turned into a null return, and the caller owns the stream it receives.
 */
package app.network;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;

/**
 * Holds only static members and, being abstract, cannot be instantiated, so callers use the
 * methods directly, as in PropertyApi.getLoanInfo(context, hash).
 */
public abstract class PropertyApi
{
	/**
	 * Read timeout in milliseconds (15 seconds), applied to every connection opened here; it is
	 * not final, so a new value only reaches connections opened after the change.
	 */
	private static int readTimeout = 15000;
	/**
	 * Connect timeout in milliseconds (10 seconds); a server that does not accept the connection
	 * within it makes the call throw, which the method catches and answers with null.
	 */
	private static int connectTimeout = 10000;

	/**
	 * Posts hash, amount and androidID to bank/payloan and reads only the normal response stream,
	 * so an HTTP error status ends in null rather than in an error body the caller could read.
	 */
	public static InputStream payLoan(Context context, String hash, String amount)
	{
		try
		{
			URL url = null;
			String action = "bank/payloan";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			// Turns percent escapes in the built URI string back into plain characters, and any
			// plus sign into a space, before the URL object is created; a string without either
			// passes through unchanged.
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			// Lets the connection follow a redirect for this request without touching the
			// process-wide default that HttpURLConnection keeps.
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			// Output and the POST method must both be set before getOutputStream is called; once
			// the connection is open, neither setting can be changed.
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			String body = ("hash=" + hash + "&amount=" + amount + "&androidID=" + AppUtils.getAndroidId(context));
			// The declared length must equal the bytes actually written, and getBytes and the
			// PrintWriter both use the platform default charset, so they agree;
			// hash=ab&amount=5&androidID=x is 28 bytes. Writing fewer or more bytes than declared
			// makes the write or close fail, which lands in the catch and yields null.
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			// Closing the writer flushes its buffer into the request stream; without it, the
			// declared length would never be reached and the request would not complete.
			out.close();
			// getOutputStream has already opened the connection, so this call adds nothing; the
			// response is fetched by the read that follows.
			urlConnection.connect();
			// Reading the input stream waits for the response status; a status of 400 or above
			// throws here, so the catch below runs instead of an error body being returned.
			InputStream istream = urlConnection.getInputStream();
			// Only an exact "gzip" Content-Encoding is unwrapped; a null header or any other value
			// leaves the stream as it was received.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Every failure ends here, from URL building to a timeout or an error status: the
			// trace goes to standard error and control falls through to the null return.
			e.printStackTrace();
		}
		// Callers must check for null before reading, since this return covers every path through
		// the catch.
		return null;
	}

	/**
	 * Posts hash, propertyid and androidID to server/rejecttheplace; its body layout matches
	 * approvePlace exactly, so only the endpoint path tells the two requests apart.
	 */
	public static InputStream rejectPlace(Context context, String propertyId, String hash)
	{
		try
		{
			URL url = null;
			String action = "server/rejecttheplace";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// Field order does not change the length: hash=h&propertyid=7&androidID=a is 31 bytes,
			// and so is the propertyid-first layout used by sellProperty.
			String body = ("hash=" + hash + "&propertyid=" + propertyId + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here, and the method returns null rather than the server's
			// reply.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			// The caller owns this stream and must close it; the method keeps no reference to the
			// connection and never calls disconnect.
			return istream;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The null return is the only signal of failure; the printed trace does not reach the
		// caller.
		return null;
	}

	/**
	 * Posts propertyid, hash and androidID to user/sellproperty; buyProperty and upgradeProperty
	 * build the same body, so only the path differs between the three.
	 */
	public static InputStream sellProperty(Context context, String propertyId, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/sellproperty";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// Null arguments are not rejected: string concatenation writes the text null, so a
			// null propertyId yields propertyid=null&hash=... in the body.
			String body = ("propertyid=" + propertyId + "&hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Only the normal stream is read, so a failing status leads to the catch and a null
			// return.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			// The stream may be a GZIPInputStream over the raw one; closing the outer stream also
			// closes the one beneath it.
			return istream;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached after any exception in the try block, including one thrown while gzip headers
		// are being read in the wrapper's constructor.
		return null;
	}

	/**
	 * Posts to bank/takeloan with exactly the same body layout as payLoan (hash, then amount, then
	 * androidID); the two methods are interchangeable except for the path.
	 */
	public static InputStream takeLoan(Context context, String hash, String amount)
	{
		try
		{
			URL url = null;
			String action = "bank/takeloan";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The amount is sent as the caller's text, so hash=h&amount=1000&androidID=a gives a
			// fixed length of 30 bytes.
			String body = ("hash=" + hash + "&amount=" + amount + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here, so the caller sees null and never sees the server's
			// error text.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Printing the trace does not rethrow, so execution always continues to the null
			// return below.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts propertyid, hash and androidID to user/upgradeproperty, building the same body as
	 * sellProperty and buyProperty.
	 */
	public static InputStream upgradeProperty(Context context, String propertyId, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/upgradeproperty";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The propertyid-first order means the byte length is counted over the same three
			// fields as in the hash-first methods; only their position changes.
			String body = ("propertyid=" + propertyId + "&hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// A successful status gives the normal stream; a failing one throws and is caught
			// below.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any exception from opening, writing or reading is caught here, and the method then
			// returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, purchaseToken, sku, status and androidID to server/verifyiap, joined in that
	 * order; it has the most fields of any method here.
	 */
	public static InputStream verifyIap(Context context, String purchaseToken, String sku, String status, String hash)
	{
		try
		{
			URL url = null;
			String action = "server/verifyiap";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The two-part concatenation forms one string, and its byte length, not its character
			// count, is what gets declared next; a non-ASCII character such as é counts as two
			// bytes in UTF-8.
			String body = ("hash=" + hash + "&purchaseToken=" + purchaseToken + "&sku=" + sku + "&status=" + status
					+ "&androidID=" + AppUtils.getAndroidId(context));
			// Because the length comes from this very string, adding a field to the body needs no
			// other change for the length to stay right.
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here, so callers only ever see a successful body or null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// A failed verification request and a network failure look the same to the caller:
			// both produce null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches apiversion with a plain GET that sends no body, hash or androidID, so it needs only
	 * a Context to find the base URL.
	 */
	public static InputStream getApiVersion(Context context)
	{
		try
		{
			URL url = null;
			String action = "apiversion";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			// With output not enabled and no explicit connect call, getInputStream opens the
			// connection and sends the default GET itself.
			InputStream istream = urlConnection.getInputStream();
			// Gzip handling is the same as in the POST methods, even though this request sends
			// nothing.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			// The returned stream is the only handle on the connection, and the caller must close
			// it.
			return istream;
		}
		catch (Exception e)
		{
			// Any failure, such as an unreachable server or an error status, is printed and
			// becomes null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, propertyid and androidID to server/approvetheplace; the body matches rejectPlace
	 * field for field.
	 */
	public static InputStream approvePlace(Context context, String propertyId, String hash)
	{
		try
		{
			URL url = null;
			String action = "server/approvetheplace";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// With propertyId "7" and hash "h", the body begins hash=h&propertyid=7 before
			// androidID is appended.
			String body = ("hash=" + hash + "&propertyid=" + propertyId + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here, so a failed call returns null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Caught failures leave nothing behind but the printed trace.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts propertyid, hash and androidID to user/buyproperty, with the same body as sellProperty
	 * and upgradeProperty.
	 */
	public static InputStream buyProperty(Context context, String propertyId, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/buyproperty";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The propertyId stays a String all the way through, so no number formatting is
			// applied to it.
			String body = ("propertyid=" + propertyId + "&hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Only the normal stream is read; a status of 400 or above throws.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// The null return follows any exception, so callers must test for it.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, buyorsell, amount and androidID to bank/forex; buyorsell is passed through as
	 * text, and no value is checked here.
	 */
	public static InputStream forex(Context context, String hash, String amount, String buyorsell)
	{
		try
		{
			URL url = null;
			String action = "bank/forex";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// With buyorsell "buy" and amount "10", the body
			// hash=h&buyorsell=buy&amount=10&androidID=a comes to 42 bytes, which becomes the
			// declared length.
			String body = ("hash=" + hash + "&buyorsell=" + buyorsell + "&amount=" + amount + "&androidID=" + AppUtils
					.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here instead of returning a readable body.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// All exceptions are handled the same way: a printed trace, then null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts cloudtoken, hash and androidID to user/cloudreg, appending the token text exactly as
	 * given.
	 */
	public static InputStream cloudRegister(Context context, String cloudToken, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/cloudreg";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The token sits first in the body, ahead of hash, and its byte length counts toward
			// the declared length like any other field.
			String body = ("cloudtoken=" + cloudToken + "&hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Only the normal stream is read, so a failing status becomes null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// A failure during registration is reported only through the null return.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, userid and androidID to user/other/follow. It sends no Accept header and tries
	 * the error stream before the normal one.
	 */
	public static InputStream followUser(Context context, String hash, String userid)
	{
		try
		{
			URL url = null;
			String action = "user/other/follow";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);

			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			// This request sets no Accept header, and nothing in the response handling below
			// depends on one.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			String body = ("hash=" + hash + "&userid=" + userid + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Prefer the error body so the caller can read the server's failure response
			InputStream istream = urlConnection.getErrorStream();
			// A null error stream means there is no error body, so the normal response stream is
			// used; the gzip check then applies to whichever stream was chosen.
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// The encoding header is checked after the stream is chosen, so an error body that is
			// gzip encoded is unwrapped too.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Exceptions still end in null, for example when neither stream can be opened.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, lat, lng and androidID to user/register; lat and lng arrive as Strings and are
	 * written as given.
	 */
	public static InputStream registerUser(Context context, String lat, String lng, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/register";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The signature takes lat, lng and hash in that order, but the body leads with hash;
			// lat "51.5" and lng "-0.12" produce &lat=51.5&lng=-0.12.
			String body = ("hash=" + hash + "&lat=" + lat + "&lng=" + lng + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here, so registration failures come back as null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any exception is printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, propertyid, lat, lng and androidID to properties/stepin; it is the only method
	 * here that takes numeric arguments and turns them into text itself.
	 */
	public static InputStream stepInProperty(Context context, String hash, int propertyid, double lat, double lng)
	{
		try
		{
			URL url = null;
			String action = "properties/stepin";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// propertyid prints as a plain integer, and lat and lng go through Double.toString, so
			// 42, 51.5 and -0.12 become propertyid=42&lat=51.5&lng=-0.12; a magnitude below 0.001
			// prints in exponent form, such as 1.0E-4.
			String body = ("hash=" + hash + "&propertyid=" + propertyid + "&lat=" + lat + "&lng=" + lng + "&androidID="
					+ AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Uses the same error-first read as followUser: a non-null error stream wins, and
			// otherwise the normal stream is returned.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// The gzip wrapper goes around whichever of the two streams was picked.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any exception from building the body through to reading the response ends here, with
			// a null return.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts the same hash, userid and androidID body as followUser, but to user/other/unfollow,
	 * with the same missing Accept header and error-first read.
	 */
	public static InputStream unfollowUser(Context context, String hash, String userid)
	{
		try
		{
			URL url = null;
			String action = "user/other/unfollow";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);

			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// With userid "9", the body is hash=h&userid=9&androidID=a, 27 bytes.
			String body = ("hash=" + hash + "&userid=" + userid + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// The error body is preferred when present, so the caller may receive the server's
			// failure response instead of null.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// Only an exact "gzip" header triggers unwrapping.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Null is returned only when an exception was thrown, not for an HTTP error status
			// that produced an error stream.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, lat, lng and androidID to properties/forsale. The body matches registerUser,
	 * getNearbyUsers, getNearby and getPopular, but the argument order is hash, lat, lng, whereas
	 * getNearby and getPopular take lat, lng, hash; all are Strings, so a swap still compiles.
	 */
	public static InputStream getPropertiesForSale(Context context, String hash, String lat, String lng)
	{
		try
		{
			URL url = null;
			String action = "properties/forsale";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);

			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The body is the four fields in a fixed order, and its byte length is taken next.
			String body = ("hash=" + hash + "&lat=" + lat + "&lng=" + lng + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Error-first read, as in followUser, so an error status returns the error body.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// Unwrapping happens after the stream is chosen, so it covers both outcomes.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Exceptions produce a printed trace and a null return.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, lat, lng and androidID to user/nearby, with the same argument order as
	 * getPropertiesForSale.
	 */
	public static InputStream getNearbyUsers(Context context, String hash, String lat, String lng)
	{
		try
		{
			URL url = null;
			String action = "user/nearby";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// With lat "1" and lng "2", the body hash=h&lat=1&lng=2&androidID=a is 30 bytes.
			String body = ("hash=" + hash + "&lat=" + lat + "&lng=" + lng + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// The error stream is taken first, and the normal stream only when no error body
			// exists.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			// The caller must close whichever stream comes back.
			return istream;
		}
		catch (Exception e)
		{
			// Thrown exceptions become null after the trace is printed.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts only hash and androidID to user/friendfeed and reads the normal stream, so an error
	 * status yields null rather than an error body.
	 */
	public static InputStream getFriendFeed(Context context, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/friendfeed";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The smallest POST body here: hash=h&androidID=a is 18 bytes.
			String body = ("hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws at this read.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any failure is printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash and androidID to bank/getloaninfo, with the same body as getFriendFeed.
	 */
	public static InputStream getLoanInfo(Context context, String hash)
	{
		try
		{
			URL url = null;
			String action = "bank/getloaninfo";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// Only two fields are sent, so the loan is identified by hash and androidID alone.
			String body = ("hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Only the normal stream is read, so a status of 400 or above leads to null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// The caller cannot tell a network failure from an error status, since both return
			// null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash and androidID to user/my with the error-first read; it and getProfile are the
	 * only error-first methods that also send the Accept header.
	 */
	public static InputStream getMyProfile(Context context, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/my";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// Same two-field body as getFriendFeed, so the declared length depends only on hash
			// and androidID.
			String body = ("hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error body, when present, is returned in place of the normal stream.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// The wrapper is applied to the chosen stream, whichever it is.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Null is returned only after an exception.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash and androidID to user/mynotifications with the error-first read and no Accept
	 * header.
	 */
	public static InputStream getMyNotifications(Context context, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/mynotifications";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The body has the same fields as getMyProfile; only the path differs.
			String body = ("hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Error-first read: the error stream is used when it is non-null.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// Gzip is unwrapped only for an exact "gzip" encoding.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Exceptions give a printed trace and null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, profileid and androidID to user/getthem; getUserActivities and getUserProperties
	 * send the same body to other paths.
	 */
	public static InputStream getProfile(Context context, String hash, String profileid)
	{
		try
		{
			URL url = null;
			String action = "user/getthem";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// With profileid "3", the body hash=h&profileid=3&androidID=a is 30 bytes.
			String body = ("hash=" + hash + "&profileid=" + profileid + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// The error body is preferred when present, as in getMyProfile.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// The unwrapping applies to the error body as well as the normal one.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// A thrown exception leads to the null return.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, profileid and androidID to user/other/activities with the error-first read and
	 * no Accept header.
	 */
	public static InputStream getUserActivities(Context context, String hash, String profileid)
	{
		try
		{
			URL url = null;
			String action = "user/other/activities";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The body is identical to getProfile's for the same arguments.
			String body = ("hash=" + hash + "&profileid=" + profileid + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// The error stream is tried first, falling back to the normal stream.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// Only an exact "gzip" encoding gets the wrapper.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any exception results in null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, profileid and androidID to user/other/properties, with the same handling as
	 * getUserActivities.
	 */
	public static InputStream getUserProperties(Context context, String hash, String profileid)
	{
		try
		{
			URL url = null;
			String action = "user/other/properties";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);

			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The profileid text is appended unchanged between hash and androidID.
			String body = ("hash=" + hash + "&profileid=" + profileid + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// A non-null error stream is returned in place of the normal body.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// The wrapper covers whichever stream was selected.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Thrown exceptions are printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash and androidID to server/placestoapprove; the body matches getFriendFeed, but this
	 * method uses the error-first read.
	 */
	public static InputStream getPlacesToApprove(Context context, String hash)
	{
		try
		{
			URL url = null;
			String action = "server/placestoapprove";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The body has two fields: hash=h&androidID=a is 18 bytes.
			String body = ("hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error body, when there is one, becomes the returned stream.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// Gzip is unwrapped after the stream is chosen.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// A null return means an exception was thrown.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash and androidID to user/activities with the error-first read; unlike
	 * getUserActivities it sends no profileid.
	 */
	public static InputStream getMyActivities(Context context, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/activities";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// With no profileid, only the two common fields are sent.
			String body = ("hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// The error stream is preferred, and the normal one is the fallback.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// Only "gzip" triggers the wrapper.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Exceptions are printed and answered with null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash and androidID to user/properties with the error-first read; getUserProperties is
	 * the variant that adds a profileid.
	 */
	public static InputStream getMyProperties(Context context, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/properties";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);

			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The body is the same as getMyActivities; only the path differs.
			String body = ("hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// A non-null error stream is returned instead of the normal body.
			InputStream istream = urlConnection.getErrorStream();
			if (istream == null)
			{
				istream = urlConnection.getInputStream();
			}
			// Unwrapping happens after the stream is chosen.
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any thrown exception leads to null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts propertyid, hash and androidID to properties/placeinfo and reads only the normal
	 * stream.
	 */
	public static InputStream getPlaceInfo(Context context, String propertyId, String hash)
	{
		try
		{
			URL url = null;
			String action = "properties/placeinfo";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The body is propertyid first, as in buyProperty; propertyid=7&hash=h&androidID=a is
			// 31 bytes.
			String body = ("propertyid=" + propertyId + "&hash=" + hash + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here, so the place lookup then returns null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// A printed trace and a null return are the whole failure handling.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, lat, lng and androidID to the bare nearby path; the arguments come as lat, lng,
	 * hash, and the body reorders them to hash first.
	 */
	public static InputStream getNearby(Context context, String lat, String lng, String hash)
	{
		try
		{
			URL url = null;
			String action = "nearby";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// Same body layout as registerUser and getPropertiesForSale for equal values.
			String body = ("hash=" + hash + "&lat=" + lat + "&lng=" + lng + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Only the normal stream is read, so a failing status becomes null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Exceptions end in null after the trace.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts to the bare popular path with the same arguments, order and body as getNearby.
	 */
	public static InputStream getPopular(Context context, String lat, String lng, String hash)
	{
		try
		{
			URL url = null;
			String action = "popular";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// With lat "1" and lng "2", the body is hash=h&lat=1&lng=2&androidID=a, 30 bytes.
			String body = ("hash=" + hash + "&lat=" + lat + "&lng=" + lng + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here instead of yielding an error body.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any failure is printed, and null is returned.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts propertyid, hash, offer and androidID to user/makeoffer; the offer is passed as text
	 * with no check on its value.
	 */
	public static InputStream makeOffer(Context context, String propertyId, String hash, String offer)
	{
		try
		{
			URL url = null;
			String action = "user/makeoffer";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// propertyid=7&hash=h&offer=500&androidID=a is 41 bytes, which becomes the declared
			// length.
			String body = ("propertyid=" + propertyId + "&hash=" + hash + "&offer=" + offer + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// Only the normal stream is read, so a refused request comes back as null.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// Any exception is printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts hash, offerid, response and androidID to user/respondtooffer. The signature order is
	 * offerId, response, hash, and all three are Strings, so a swap still compiles.
	 */
	public static InputStream respondToOffer(Context context, String offerId, String response, String hash)
	{
		try
		{
			URL url = null;
			String action = "user/respondtooffer";
			Uri uri = Uri.parse(AppUtils.getMapiBaseUrl(context) + action).buildUpon().build();
			String uriString = URLDecoder.decode(uri.toString(), "UTF-8");
			url = new URL(uriString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept", "text/css,*/*;q=0.1");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The body leads with hash, then offerid and response, whatever order the arguments
			// arrived in.
			String body = ("hash=" + hash + "&offerid=" + offerId + "&response=" + response + "&androidID=" + AppUtils.getAndroidId(context));
			urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(body);
			out.close();
			urlConnection.connect();
			// An error status throws here, so the caller gets null, not the error text.
			InputStream istream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding()))
			{
				istream = new GZIPInputStream(istream);
			}
			return istream;
		}
		catch (Exception e)
		{
			// The final fallback: a printed trace, then null for the caller.
			e.printStackTrace();
		}
		return null;
	}

}
