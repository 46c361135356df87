package com.valvoria.laguviavallenoffline;

/**
 * Track info listener for one item. Only onLoaded passes the result on to the player.
 */
final class Audioplayer_1614005972_6845626974$16
  implements TrackInfoLoader.Listener
{
  final Audioplayer_1614005972_6845626974 player;
  final AudioItem item;
  
  Audioplayer_1614005972_6845626974$16(Audioplayer_1614005972_6845626974 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo info)
  {
    this.player.onItemLoaded(this.item, info);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 record the message; any other error code is ignored.
    if ((code == -3) || (code == -1)) {
      this.player.lastErrorMessage = message;
    }
  }
}
