package games.my.heart.plugininterface;

public final class R
{
	private R()
	{
	}
}
