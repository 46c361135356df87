package com.valvoria.laguviavallenoffline;

/**
 * Fallback when details cannot be read: dialog 2 shows only the item's title and file name.
 */
final class Audioplayer_1614005972_6845626974$18
  implements Runnable
{
  final Audioplayer_1614005972_6845626974 player;
  final AudioItem item;
  
  Audioplayer_1614005972_6845626974$18(Audioplayer_1614005972_6845626974 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    this.player.clearTrackInfo();
    // Here notifyTrackChanged runs before the detail fields are set, the reverse of the order in $17.
    this.player.notifyTrackChanged();
    this.player.detailTitle = this.item.title;
    this.player.detailArtist = "";
    this.player.detailAlbum = "";
    this.player.detailGenre = "";
    this.player.detailComment = "";
    this.player.detailFileName = this.item.fileName;
    this.player.refreshTrackViews();
    this.player.showingDetails = true;
    this.player.showDialog(2);
  }
}
