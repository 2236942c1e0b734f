// Stand-in for the ad service's ad types, which are not rebuilt.
package com.mivorio.dev665279.app946753;

public final class AdTypes {

    public enum AdPosition { CONTENT }
}
