package u;

/**
 * One line of the wire format: <code>type&amp;key=value&amp;key=value</code>.
 */
public final class Message
{
	private final String body;
	private final int type;
	private final String[] keys;
	private final String[] values;

	public Message(String line)
	{
		body = line;
		java.util.Vector parts = GameBase.split(line, '&');
		type = parts.isEmpty() ? 0 : GameBase.parseInt((String) parts.elementAt(0));
		int n = parts.isEmpty() ? 0 : parts.size() - 1;
		keys = new String[n];
		values = new String[n];
		for (int i = 0; i < n; i++)
		{
			String part = (String) parts.elementAt(i + 1);
			int eq = part.indexOf('=');
			keys[i] = eq < 0 ? part : part.substring(0, eq);
			values[i] = eq < 0 ? "" : part.substring(eq + 1);
		}
	}

	/** The message's type number, the part before the first '&'. */
	public int getType()
	{
		return type;
	}

	/** The value of a key, null when absent. */
	public String getString(String key)
	{
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i].equals(key))
			{
				return values[i];
			}
		}
		return null;
	}

	/** The value of a key as a number, 0 when absent or not a number. */
	public int getInt(String key)
	{
		return GameBase.parseInt(getString(key));
	}

	/** The raw line. */
	public String getBody()
	{
		return body;
	}
}
