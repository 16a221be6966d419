// Stands in for expo-audio's AndroidOutputFormat (expo.modules.audio): the recording container
// formats, with the constants AndroidOutputFormatMapping numbers, in that order.
package expo.modules.audio;

public enum AndroidOutputFormat {
    DEFAULT, THREE_GP, MPEG_4, AMR_NB, AMR_WB, AAC_ADTS, WEBM
}
