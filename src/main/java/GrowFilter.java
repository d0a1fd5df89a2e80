/**
 * One growth step on the UV plane: an empty cell with at least 5 of its 8 neighbours in one
 * class takes that class; classified cells stay.
 */
public class GrowFilter {

  public byte[] filter(byte[] UVplane) {
    byte[] out = (byte[]) UVplane.clone();
    byte[] nb = new byte[8];
    for (int u = 0; u < 256; u++)
      for (int v = 0; v < 256; v++) {
        // Cells are indexed u<<8|v; only empty cells can change.
        if (UVplane[u << 8 | v] != 0)
          continue;
        int k = 0;
        for (int du = -1; du <= 1; du++)
          for (int dv = -1; dv <= 1; dv++)
            if (du != 0 || dv != 0)
              nb[k++] = (u + du & ~255) == 0 && (v + dv & ~255) == 0 ? UVplane[u + du << 8 | v + dv] : 0;
        // Each neighbour is counted against all eight, itself included, so same >= 5 means five
        // neighbours share its class. Only the input is read, so cells filled in this pass do not
        // feed each other.
        for (int i = 0; i < 8; i++) {
          int same = 0;
          for (int j = 0; j < 8; j++)
            if (nb[j] == nb[i])
              same++;
          if (nb[i] != 0 && same >= 5)
            out[u << 8 | v] = nb[i];
        }
      }
    return out;
  }
}
