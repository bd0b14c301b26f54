package retrofit2.converter;

import com.zenrovik.ads.internal.model.JsonDeserializable;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns response bodies into JsonDeserializable models such as ServerModel<...>. Other types get
 * null here, so Retrofit's built-in converters still handle ResponseBody downloads.
 */
public class ServerConverterFactory extends Converter.Factory {

    public static ServerConverterFactory create() {
        return new ServerConverterFactory();
    }

    private ServerConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        if (!JsonDeserializable.class.isAssignableFrom(getRawType(type))) {
            return null;
        }
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    return JsonDeserializable.Deserialize.deserialize(type, value.string());
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // Retrofit hands a converter's exception to Callback.onFailure.
                    throw new IOException(e);
                }
            }
        };
    }
}
