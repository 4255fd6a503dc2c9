// Stand-in (stubs/): android.net.rtp left the Android SDK that this build compiles against; Globals
// only declares a field of this type and never uses it.
package android.net.rtp;

public class AudioGroup
{
}
