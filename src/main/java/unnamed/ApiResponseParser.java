/*
 * Turns JSON replies from a server into plain objects. parseResponse strips any prefix before the
 * first brace, requires an error field and copies the flags. It then builds either a user profile
 * with two lists of shared and requested positions, or a single flat list of recent positions.
 * parseUser and parsePosition each return null when their object lacks an email, and callers skip
 * such entries. Both date formatters are instance fields shared by every parse call on the same
 * parser.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obdera.oruxmaps.Aplicacion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseParser
{

	/**
	 * Parses recorded position timestamps; the constructor pins it to UTC so server times become
	 * absolute milliseconds.
	 */
	public final SimpleDateFormat dateTimeFormat;
	/**
	 * Parses birthdays; unlike dateTimeFormat it keeps the device's default time zone.
	 */
	public final SimpleDateFormat dateFormat;

	public ApiResponseParser()
	{
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try
		{
			dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Holds the top-level fields of one reply; fields absent from the JSON keep Java defaults (0,
	 * false, null), and messages stays null when neither profile nor mt is present.
	 */
	public static class ApiResponse
	{
		public int error;
		public boolean email;
		public String type;
		public String name;
		public int status;
		public boolean unsubscribed;
		public RideSummary profile;
		// Si messages.size() == 2 => el array contiene los compartidos y los soicitados de forma separada
		// Si messages.size() != 2 => el array contiene los compartidos y los solicitados
		public Object messages;
	}

	public final RideSummary parseUser(JSONObject reader) throws JSONException
	{
		// When fields are missing, birthday falls back to the current date and registration to the
		// current time in milliseconds.
		Date birthday = new Date();
		long registration = System.currentTimeMillis();

		if (reader.has("email"))
		{
			String email = reader.getString("email");
			String nick = reader.has("name") ? reader.getString("name") : "";
			long id = reader.has("id") ? reader.getLong("id") : -1;
			// These reads check both has and isNull, so an explicit JSON null becomes 0 instead of
			// throwing from getInt or getDouble.
			int sex = reader.has("sex") && !reader.isNull("sex") ? reader.getInt("sex") : 0;
			if (reader.has("birthday"))
			{
				try
				{
					birthday = dateFormat.parse(reader.getString("birthday"));
				}
				catch (Exception ignored)
				{
				}
				if (birthday == null) birthday = new Date();
			}
			float height = reader.has("height") && !reader.isNull("height") ? (float) reader.getDouble("height") : 0;
			float weight = reader.has("weight") && !reader.isNull("weight") ? (float) reader.getDouble("weight") : 0;


			float maxhr = reader.has("maxhr") && !reader.isNull("maxhr") ? (float) reader.getDouble("maxhr") : 0;
			float minhr = reader.has("minhr") && !reader.isNull("minhr") ? (float) reader.getDouble("minhr") : 0;
			float vo2 = reader.has("vo2") && !reader.isNull("vo2") ? (float) reader.getDouble("vo2") : 0;
			// A missing activity defaults to 0.049; an explicit 0 or negative value later leaves
			// the RideSummary's own rolling resistance untouched.
			float roll = reader.has("activity") && !reader.isNull("activity") ? (float) reader.getDouble("activity") : 0.049f;

			if (reader.has("registration") && !reader.isNull("registration"))
			{
				// Registration arrives in seconds and is scaled to milliseconds, e.g. 1500000000
				// becomes 1500000000000.
				registration = reader.getLong("registration") * 1000;
			}

			String path = null;

			if (reader.has("avatar") && !reader.isNull("avatar"))
			{
				// The avatar file lives under the avatar folder of app storage, named by the SHA-1
				// hash of the email, so each email maps to one file that later replies overwrite.
				File playerFolder = new File(Aplicacion.instance.getStorageDir() + AppConstants.AVATAR_DIR);
				File avatarFile = new File(playerFolder, Aplicacion.instance.hashSha1(email));

				String avatar = reader.getString("avatar");
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileOutputStream fos = new FileOutputStream(avatarFile))
				{
					// The Base64 bytes must decode to a bitmap before they are written; if
					// BitmapFactory returns null, calling compress throws, the catch swallows it,
					// and path stays null so the summary has no avatar path.
					byte[] decodedString = Base64.decode(avatar, Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
					fos.write(decodedString);
					fos.flush();
					path = avatarFile.getAbsolutePath();
				}
				catch (Exception ignored)
				{}

			}

			RideSummary riderSummary = new RideSummary(id, email, null, nick, path,
					birthday, sex, weight, height, true, registration);

			riderSummary.setAveragePower(minhr);
			// maxhr and roll are applied only when positive, so zero keeps whatever RideSummary
			// already holds; minhr and vo2 are passed through even when 0.
			if (maxhr > 0) riderSummary.setMaxHeartRate(maxhr);
			if (roll > 0) riderSummary.setRollingResistance(roll);
			riderSummary.setPeakPower(vo2);
			return riderSummary;
		}

		// No email means no user; parseResponse then stores null in profile.
		return null;
	}

	public final ShareableItem parsePosition(JSONObject reader)
			throws ParseException, JSONException
	{
		ShareableItem shareableItem = new ShareableItem();

		if (reader.has("email"))
		{
			// The email is lowercased with Locale.US so keys compare the same regardless of device
			// locale.
			shareableItem.key = reader.getString("email").toLowerCase(Locale.US);
			if (reader.has("name")) shareableItem.title = reader.getString("name");

			if (reader.has("lat") && !reader.isNull("lat"))
				shareableItem.latitude = reader.getDouble("lat");
			if (reader.has("lon") && !reader.isNull("lon"))
				shareableItem.longitude = reader.getDouble("lon");
			if (reader.has("alt") && !reader.isNull("alt"))
				shareableItem.altitude = reader.getDouble("alt");

			if (reader.has("recorded"))
			{
				// A malformed recorded string throws ParseException out of this method and aborts
				// the whole parseResponse; a missing one leaves timestamp untouched.
				Date date = dateTimeFormat.parse(reader.getString("recorded"));
				if (date != null) shareableItem.timestamp = date.getTime();
			}
			// A missing active counts as selected; otherwise only the string "1" selects, so "0"
			// or "true" deselect.
			shareableItem.selected = !reader.has("active") || "1".equals(reader.getString("active"));
			if (reader.has("msg")) shareableItem.description = reader.getString("msg");
			if (reader.has("up_alt") && !reader.isNull("up_alt"))
				shareableItem.ascent = reader.getDouble("up_alt");

			if (reader.has("speed") && !reader.isNull("speed"))
				shareableItem.speed = reader.getDouble("speed");

			if (reader.has("battery") && !reader.isNull("battery"))
				shareableItem.batteryLevel = (int) reader.getDouble("battery");
			if (reader.has("network") && !reader.isNull("network"))
				shareableItem.networkState = (int) reader.getDouble("network");
			if (reader.has("dist") && !reader.isNull("dist"))
				shareableItem.distance = reader.getDouble("dist");

			return shareableItem;
		}
		else return null;
	}

	public ApiResponse parseResponse(String response) throws Exception
	{
		ApiResponse result = new ApiResponse();

		// Cutoff for the mt branch: positions recorded more than one hour (3600000 ms) ago are
		// dropped.
		long minTime = System.currentTimeMillis() - 3600000L;
		int jsonstart = response.indexOf("{");

		// Only a brace after position 0 triggers trimming, e.g. "ok{...}" yields "{...}"; with no
		// brace, indexOf gives -1 and the whole text goes to the JSONObject constructor, which
		// then throws.
		String r = jsonstart > 0 ? response.substring(jsonstart) : response;
		JSONObject reader = new JSONObject(r);

		// A reply without error is rejected outright, even if other fields are present.
		if (reader.has("error"))
		{
			result.error = reader.getInt("error");
		}
		else throw new Exception("Unknown error");

		if (reader.has("email")) result.email = reader.getBoolean("email");
		if (reader.has("type")) result.type = reader.getString("type");
		if (reader.has("name")) result.name = reader.getString("name");
		if (reader.has("status")) result.status = reader.getInt("status");
		if (reader.has("unsubscribe"))
		{
			result.unsubscribed = reader.getBoolean("unsubscribe");
		}
		if (reader.has("profile"))
		{
			JSONObject myProfile = reader.getJSONObject("profile");
			// parseUser may return null here, yet the two position lists are still created.
			result.profile = parseUser(myProfile);
			// Establecer dos arrays para compartidos y solicitados
			ArrayList<ArrayList<ShareableItem>> items = new ArrayList<>(2);
			result.messages = items;

			// Index 0 collects allowed positions and index 1 requested ones; both exist even when
			// mt or its arrays are absent, so callers can rely on size 2.
			items.add(new ArrayList<>());
			items.add(new ArrayList<>());
			if (myProfile.has("mt"))
			{
				JSONObject posJson = myProfile.getJSONObject("mt");

				if (posJson.has("allow"))
				{

					JSONArray array = posJson.getJSONArray("allow");
					int ipos;
					int len = array.length();

					for (ipos = 0; ipos < len; ++ipos)
					{
						JSONObject jsonObj = array.getJSONObject(ipos);
						ShareableItem pos = parsePosition(jsonObj);
						if (pos != null)
						{
							// Profile positions are tagged with a state but not filtered by
							// minTime, unlike the mt branch.
							pos.state = ShareableItem.ShareState.COMPARTIDOS;
							items.get(0).add(pos);
						}
					}
				}

				if (posJson.has("request"))
				{
					JSONArray request = posJson.getJSONArray("request");
					int ipos;
					int len = request.length();

					for (ipos = 0; ipos < len; ++ipos)
					{
						JSONObject jsonObj = request.getJSONObject(ipos);
						ShareableItem pos = parsePosition(jsonObj);
						if (pos != null)
						{
							pos.state = ShareableItem.ShareState.DESEADOS;
							items.get(1).add(pos);
						}
					}
				}
			}
		}
		else if (reader.has("mt")) // Cuando no es obtener perfil solo venian
		// mis compartidos o solicitados
		{
			// Poner un array con compartidos y solicitados
			ArrayList<ShareableItem> items = new ArrayList<>();
			result.messages = items;

			// optJSONArray returns null when mt is not an array, leaving the list empty.
			JSONArray profile = reader.optJSONArray("mt");

			if (profile != null)
			{
				for (int i = 0, ile2 = profile.length(); i < ile2; i++)
				{
					JSONObject jsonObj = profile.getJSONObject(i);
					ShareableItem pos = parsePosition(jsonObj);
					//Filtro de tiempo original{ solo aceptan posiciones recientes
					if (pos != null && pos.timestamp > minTime) items.add(pos);
				}
			}
			// Si hay posiciones publicas
			if (reader.has("publics"))
			{
				// Public positions go into the same flat list as the user's own, with the same
				// one-hour filter and no state set.
				profile = reader.optJSONArray("publics");
				if (profile != null)
				{
					for (int i = 0, ile2 = profile.length(); i < ile2; i++)
					{
						JSONObject jsonObj = profile.getJSONObject(i);

						ShareableItem pos = parsePosition(jsonObj);
						//Filtro de tiempo original{ solo aceptan posiciones recientes
						if (pos != null && pos.timestamp > minTime) items.add(pos);
					}
				}
			}
		}

		return result;
	}

}
