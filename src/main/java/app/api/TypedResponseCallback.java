/*
 * Parses an OkHttp response envelope and returns its data field as type T, or null after reporting
 * an error. parseResponse saves the Authorization header, logs out on HTTP 401, and reads the body
 * once. It screens the envelope code with a raw Gson pass, then hands the same JSON to parseData.
 * parseData deserialises through typeToken, so the generic data type survives erasure, and returns
 * data only for code 200. All parsing uses the Gson held statically by BaseCallback, and every
 * error path calls handleError, which can swap in a message configured in ApiConfig.
 */
package app.api;

import android.content.Context;
import android.support.annotation.CallSuper;

import app.account.AccountManager;
import app.base.error.ApiError;
import app.base.net.callback.BaseCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.cardiacscout.model.BaseResponeModel;
import com.brirotro.cardiacscout.model.ResponeModel;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypedResponseCallback<T> extends BaseCallback<T> {

    /**
     * Full envelope type, for example BaseResponeModel<String> captured by an anonymous TypeToken
     * subclass, so Gson can build data as T.
     */
    public final TypeToken<BaseResponeModel<T>> typeToken;

    public TypedResponseCallback(@NotNull Context context, @NotNull TypeToken<BaseResponeModel<T>> type) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.typeToken = type;
    }

    /**
     * 所有带ResponseModel的请求，若配置了error message，则根据配置取值
     *
     * @param baseHttpError ResponeModel中提取出来的数据
     */
    @CallSuper
    @Override
    public void handleError(@NotNull ApiError baseHttpError) {
        Intrinsics.checkParameterIsNotNull(baseHttpError, "baseHttpError");
        // Only codes listed in ApiConfig's error map get a new message; for a listed code the
        // value must be a non-null Number holding a string resource id, otherwise this throws.
        if (ApiConfig.INSTANCE.getErrorMessages().containsKey(baseHttpError.getCode())) {
            Context ctx = this.context;
            Object messageRes = ApiConfig.INSTANCE.getErrorMessages().get(baseHttpError.getCode());
            if (messageRes == null) {
                Intrinsics.throwNpe();
            }

            baseHttpError.setMessage(ctx.getString(((Number)messageRes).intValue()));
        }

    }

    /**
     * 解析得到的Response，预期是ResponseModel类，并提取data中的T类，以及登陆相关头部、body中data之外的错误信息。
     * Response有HTTP 200却实则出错的情况，所以需要进一步解析Body获取数据。
     * 返回null一般是出现了error
     *
     * @param response 请求得到的Response
     * @return T ResponseModel，解析出错、Response.body(）为null或者ResponseModel 数据出错则返回null，error详见handleError(BaseHttpError)
     */
    @Nullable
    @Override
    public T parseResponse(@NotNull Response response) throws IOException {
        Intrinsics.checkParameterIsNotNull(response, "response");
        //从头部获取Authorization并保存
        String header = response.headers().get("Authorization");
        AccountManager.Companion accountManager = AccountManager.Companion;
        Context ctx = context;
        Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
        // The header is saved before any status check, so it is passed on for error responses too,
        // as null when absent.
        accountManager.saveToken(ctx, header);


        // 401单独处理
        if (!response.isSuccessful() && response.code() == 401) {
            accountManager = AccountManager.Companion;
            ctx = context;
            Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
            accountManager.getInstance(ctx).logout();
        }
        //尝试从body获取String，解析出ResponseModel类，它包括错误信息，如果有就handle error
        ResponseBody body = response.body();

        String json;
        if (body == null) {
            // Body为空
            handleError(new ApiError(this.context));
            return null;
        } else {
            // string() consumes the body, so the text is kept here and reused by parseData.
            json = body.string();

            ResponeModel model;

            try {
                // This raw pass reads only code and message, whatever T is.
                model = getGson().fromJson(json, BaseResponeModel.class);
            } catch (Exception ex){
                ex.printStackTrace();
                // ResponseModel解析出错，body数据有问题
                handleError(new ApiError(this.context));
                return null;
            }
            // If Gson returns a null model this check is skipped and parseData runs; its getCode
            // call on null throws, and the catch below reports a parse error.
            if (model != null && (model.getCode() != 200)) {
                // ResponseModel非空，且出现了code非200
                if (model.getCode() == 401) {
                    accountManager = AccountManager.Companion;
                    ctx = context;
                    Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
                    accountManager.getInstance(ctx).logout();
                } else {
                    handleError(new ApiError(model.getCode(), model.getMessage()));
                }
                return null;
            } else {
                try {
                    Intrinsics.checkExpressionValueIsNotNull(json, "data");
                    // Exceptions from parseData, such as data that does not match T, are caught
                    // here and turned into a generic ApiError, so callers of parseResponse get
                    // null instead of an exception.
                    return parseData(json);
                } catch (Exception ex){
                    ex.printStackTrace();
                    // 解析出错，body数据有问题
                    handleError(new ApiError(this.context));
                    return null;
                }
            }
        }

    }

    /**
     * 按typeToken解析json，code非200时交给handleError并返回null
     */
    @Nullable
    public T parseData(@NotNull String data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        // ResponseModel非空，且code==200，那么parseData
        BaseResponeModel baseResponeModel = (BaseResponeModel<?>) getGson().fromJson(data, this.typeToken.getType());
        if (baseResponeModel.getCode() != 200) {
            // 解析data时出现了code非200
            handleError(new ApiError(baseResponeModel.getCode(), baseResponeModel.getMessage()));
            return null;
        } else {
            // The data is returned through an unchecked cast to T; it holds whatever typeToken
            // told Gson to build.
            return (T) baseResponeModel.getData();
        }
    }

    /**
     * Writes the static Gson on BaseCallback, the same instance that ListResponseCallback and
     * ResponseModelCallback read.
     */
    public static final void setGson(Gson gson) {
        BaseCallback.gson = gson;
    }

    public static final Gson getGson(){
        return BaseCallback.gson;
    }
}
