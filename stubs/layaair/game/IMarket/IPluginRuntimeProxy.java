// Stand-in (stubs/) for the game engine's runtime-proxy interface, which can't be had: the app hands
// one to the engine, and neither the app nor the stand-in engine calls anything on it.
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {
}
