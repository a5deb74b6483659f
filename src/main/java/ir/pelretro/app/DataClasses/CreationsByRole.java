/*
 * Groups an artist's works by role and flattens them into one list with matching section data.
 * createMaterials first counts the non-empty role arrays, then appends each non-empty one to
 * materials in a fixed order: albums, singer, player, composer, arranger, poet. For each appended
 * array it stores the length in countArray and a header string resource in headerIds at the same
 * index. Section i of materials therefore spans countArray[i] items under the header headerIds[i].
 */
package ir.pelretro.app.DataClasses;

import ir.pelretro.app.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CreationsByRole {
    public Album[] albums;
    public Track[] composer;
    public Track[] arranger;
    public Track[] poet;
    public Track[] singer;
    public Track[] player;
    public ArrayList<MediaMaterial> materials= new ArrayList<>();
    public int[] countArray;
    public int[] headerIds;
    public void createMaterials(){
        // This first pass sizes the arrays and must test the same conditions as the second pass,
        // or the indexes go out of step.
        int size=0;
        if (albums!=null && albums.length!=0)
            size++;
        if (singer!=null && singer.length!=0)
            size++;
        if (player!=null && player.length!=0)
            size++;
        if (composer!=null && composer.length!=0)
            size++;
        if (arranger!=null && arranger.length!=0)
            size++;
        if (poet!=null && poet.length!=0)
            size++;

        // Example: albums of 3 and poet of 2, the rest null or empty, give size 2, countArray {3,
        // 2}, headerIds {roleOwner, rolePoet} and five materials.
        countArray =new int[size];
        headerIds =new int[size];
        int i=0;

        if (albums!=null && albums.length!=0) {
            countArray[i] = albums.length;
            materials.addAll(Arrays.asList(albums));
            headerIds[i++] = R.string.roleOwner;
        }
        if (singer!=null && singer.length!=0) {
            countArray[i] = singer.length;
            materials.addAll(Arrays.asList(singer));
            headerIds[i++] = R.string.roleSinger;
        }
        if (player!=null && player.length!=0) {
            countArray[i] = player.length;
            materials.addAll(Arrays.asList(player));
            headerIds[i++] = R.string.rolePlayer;
        }
        if (composer!=null && composer.length!=0) {
            countArray[i] = composer.length;
            materials.addAll(Arrays.asList(composer));
            headerIds[i++] = R.string.roleComposer;
        }
        if (arranger!=null && arranger.length!=0) {
            countArray[i] = arranger.length;
            materials.addAll(Arrays.asList(arranger));
            headerIds[i++] = R.string.roleArranger;
        }
        if (poet!=null && poet.length!=0) {
            countArray[i] = poet.length;
            materials.addAll(Arrays.asList(poet));
            // This is the last section, so i is not advanced.
            headerIds[i] = R.string.rolePoet;
        }
    }
}
