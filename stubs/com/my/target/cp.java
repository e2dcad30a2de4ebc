// Stand-in for the ad SDK's section result, the result that com.my.target.i loads.
package com.my.target;

public final class cp extends cn {
}
