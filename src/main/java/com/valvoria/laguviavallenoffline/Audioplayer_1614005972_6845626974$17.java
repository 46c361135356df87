package com.valvoria.laguviavallenoffline;

/**
 * When details arrive, hides dialog 3, fills the detail fields and shows dialog 2.
 */
final class Audioplayer_1614005972_6845626974$17
  implements TrackInfoListener
{
  final Audioplayer_1614005972_6845626974 player;
  final AudioItem item;
  
  Audioplayer_1614005972_6845626974$17(Audioplayer_1614005972_6845626974 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo details)
  {
    this.player.removeDialog(3);
    this.player.clearTrackInfo();
    // Title and file name always come from the item. Null details leave artist, album and genre
    // empty, and the comment is always cleared.
    this.player.detailTitle = this.item.title;
    if (details != null)
    {
      this.player.detailArtist = details.artist;
      this.player.detailAlbum = details.album;
      this.player.detailGenre = details.genre;
    }
    else
    {
      this.player.detailArtist = "";
      this.player.detailAlbum = "";
      this.player.detailGenre = "";
    }
    this.player.detailComment = "";
    this.player.detailFileName = this.item.fileName;
    this.player.refreshTrackViews();
    this.player.showingDetails = true;
    // Unlike $18, notifyTrackChanged here runs after the detail fields and showingDetails are set.
    this.player.notifyTrackChanged();
    this.player.showDialog(2);
  }
}
