// Stand-in for the Flutter engine (not served). See README.
package io.flutter.embedding.engine.plugins;

/** The engine's plugins: adding one attaches it to the engine, and to the activity if there is one. */
public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
