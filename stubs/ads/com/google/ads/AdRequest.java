// Stand-in for the ad SDK's ad request: it carries nothing, as CamcomActivity sets nothing on it.
package com.google.ads;

public class AdRequest {
}
