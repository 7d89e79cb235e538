package br.com.ui2.mediaCompressorPlugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

@CapacitorPlugin(name = "MediaCompressor")
public class MediaCompressorPlugin extends Plugin {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ProgressHolder progressHolder = new ProgressHolder();

    @PluginMethod
    public void compressImage(PluginCall call) {
        String urlStr = call.getString("imageURL");
        if (urlStr == null) {
            call.reject("imageURL is required");
            return;
        }
        // Passed to Bitmap.compress, which takes 0..100; defaults to 80.
        int quality = call.getInt("quality", 80);

        try {
            Uri uri = Uri.parse(urlStr);
            // Only the path part of the URI is read, so a file URI or a plain path works.
            // decodeFile returns null for unreadable or non-image files.
            Bitmap bmp = BitmapFactory.decodeFile(uri.getPath());
            if (bmp == null) {
                call.reject("Failed to load image");
                return;
            }

            // A random name in the cache directory keeps concurrent calls from writing to the same
            // file.
            File compressed = new File(getContext().getCacheDir(), UUID.randomUUID() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(compressed)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }

            JSObject result = new JSObject();
            result.put("compressedImageURL", Uri.fromFile(compressed).toString());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Image compression failed: " + e, e);
        }
    }

    @PluginMethod
    public void compressVideo(PluginCall call) {
        // Keeps the call so it can be resolved later from the Transformer listener, after this
        // method has returned.
        call.setKeepAlive(true);
        // Building, starting, polling and the listener callbacks all run on the main looper, so
        // the Transformer is only touched from this one thread.
        uiHandler.post(() -> {
            try {
                doCompress(call);
            } catch (Exception e) {
                // Only failures during setup land here; export failures arrive in onError.
                call.reject("Compress error", e);
                call.release(getBridge());
            }
        });
    }

    /**
     * Executa a compressão na thread principal.
     */
    private void doCompress(PluginCall call) throws Exception {
        Uri input = Uri.parse(call.getString("videoURL")); // <- requer videoURL no plugin
        String preset = call.getString("preset", "medium"); // low / medium / high OU 480p/720p/1080p
        File output = new File(getContext().getCacheDir(), UUID.randomUUID() + ".mp4");

        // 1) Define a altura alvo (eixo vertical)
        int targetHeight;
        // altura do vídeo de entrada
        int inH;
        // Height comes from container metadata. A missing value makes parseInt throw, which is not
        // an IOException and so reaches the catch in compressVideo.
        try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
            mmr.setDataSource(getContext(), input);
            inH = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (IOException e) {
            call.reject("Erro ao ler metadados do vídeo", e);
            call.release(getBridge());
            return;
        }
        // Any unknown preset falls back to 720.
        switch (preset) {
            case "low":
            case "480p":
                targetHeight = 480;
                break;
            case "high":
            case "1080p":
                targetHeight = 1080;
                break;
            case "medium":
            case "720p":
            default:
                targetHeight = 720;
                break;
        }

        // 3) Cria o efeito de escala proporcional, sem cortar
        //    usamos a mesma escala em X e Y para manter aspect ratio
        float scale = Math.min(
                1.0f,                                // nunca aumenta
                (float) targetHeight / inH           // escala baseada na altura
        );
        // Scale is capped at 1, so small videos are never upscaled. For example, a 1080-high input
        // with medium gives 720/1080 = 0.667, and a 480-high input gives 720/480 = 1.5, capped to
        // 1. Using the same factor on both axes keeps the aspect ratio.
        ScaleAndRotateTransformation videoTransformation = new ScaleAndRotateTransformation.Builder()
                .setScale(scale, scale)
                .build();

        // 4) Monta o Effects (sem filtros extras por enquanto)
        Effects effects = new Effects(
                Collections.emptyList(),     // AudioProcessors
                Collections.singletonList(videoTransformation)  // VideoEffects
        );

        // 5) Aplica na EditedMediaItem
        EditedMediaItem item = new EditedMediaItem.Builder(MediaItem.fromUri(input))
                .setEffects(effects)
                .build();

        // 6) Listener do Transformer
        Transformer.Listener listener = new Transformer.Listener() {
            @Override
            public void onCompleted(Composition composition, ExportResult result) {
                // Stops the poll before resolving, so no progress event follows the result.
                stopProgress(call);
                JSObject res = new JSObject();
                res.put("compressedVideoURL", Uri.fromFile(output).toString());
                call.resolve(res);
                call.release(getBridge());
            }

            @Override
            public void onError(Composition composition, ExportResult result, ExportException exportException) {
                // Stops the poll here too; otherwise the poll would keep posting until the state
                // leaves available or waiting.
                stopProgress(call);
                call.reject("Falha na compressão: " + exportException, exportException);
                call.release(getBridge());
            }
        };

        // 7) Build e inicia o Transformer
        Transformer transformer = new Transformer.Builder(getContext())
                .addListener(listener)
                .setVideoMimeType(MimeTypes.VIDEO_H264)   // mantém AVC
                .setAudioMimeType(MimeTypes.AUDIO_AAC)    // mantém AAC
                .setEncoderFactory(
                        new DefaultEncoderFactory.Builder(getContext())
                                .setEnableFallback(true)            // permite que ele aplique fallback se o encoder usado não suportar algo
                                .build()
                )
                .build();

        // This only posts, so the first poll runs after start() below, on a later pass of the main
        // looper.
        startProgress(transformer, call); // só começa a pedir progresso depois de criado
        transformer.start(item, output.getAbsolutePath());
    }

    private void startProgress(final Transformer transformer, final PluginCall call) {
        uiHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // getProgress devolve o estado do progresso e preenche o progressHolder quando disponível
                int state = transformer.getProgress(progressHolder);
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    JSObject ev = new JSObject();
                    // progress já vem em 0..100, então normaliza pro 0..1
                    ev.put("progress", progressHolder.progress / 100f);
                    // For example, a holder value of 45 is sent as 0.45.
                    notifyListeners("compressionProgress", ev);
                }
                // se o progresso está disponível ou ainda aguardando, repete em 200ms
                if (state == Transformer.PROGRESS_STATE_AVAILABLE
                        || state == Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY) {
                    // Any other state ends the loop by itself, without stopProgress.
                    uiHandler.postAtTime(this, call, SystemClock.uptimeMillis() + 200);
                }
            }
        }, call, SystemClock.uptimeMillis());
    }


    private void stopProgress(PluginCall call) {
        // The poll is posted with its call as token, so only this call's poll is cleared; other
        // calls' setup tasks and polls stay.
        uiHandler.removeCallbacksAndMessages(call);
    }
}
