/*
 * Parses an OkHttp response into the whole response envelope, returning it only when its code is
 * 200 and returning null after reporting any failure. parseResponse saves the Authorization
 * header, logs out on HTTP 401, and reads the body once. It then parses the text twice with the
 * Gson held statically on BaseCallback: first as BaseResponeModel to screen the code, then as
 * ResponeModel for the value handed back. handleError rewrites an error's message from ApiConfig's
 * map when the code is listed there.
 */
package app.api;

import android.content.Context;
import android.support.annotation.CallSuper;

import app.account.AccountManager;
import app.base.error.ApiError;
import app.base.net.callback.BaseCallback;

import com.google.gson.Gson;
import com.brirotro.cardiacscout.model.BaseResponeModel;
import com.brirotro.cardiacscout.model.ResponeModel;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries no TypeToken, since the result type ResponeModel is fixed and Gson can build it from its
 * class alone.
 */
public abstract class ResponseModelCallback extends BaseCallback<ResponeModel> {

    public ResponseModelCallback(@NotNull Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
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
        // Codes missing from the map keep their original message; a listed key with a null value
        // throws instead of being skipped, and its value must be a Number holding a string
        // resource id.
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
     * 解析得到的Response，解析预期是ResponseModel类，并提取出登陆相关头部、body中data之外的错误信息。
     * Response有HTTP 200却实则出错的情况，所以需要进一步解析Body获取数据。
     * 返回null一般是出现了error
     *
     * @param response 请求得到的Response
     * @return T ResponseModel，解析出错、Response.body(）为null或者ResponseModel 数据出错则返回null，error详见handleError(BaseHttpError)
     */
    @Nullable
    @Override
    public ResponeModel parseResponse(@NotNull Response response) throws IOException {
        Intrinsics.checkParameterIsNotNull(response, "response");
        //从头部获取Authorization并保存
        String header = response.headers().get("Authorization");
        AccountManager.Companion accountManager = AccountManager.Companion;
        Context ctx = context;
        Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
        // This runs before any status check, so error responses also pass their Authorization
        // header, or null when it is absent, to saveToken.
        accountManager.saveToken(ctx, header);
        // 401单独处理
        if (!response.isSuccessful() && response.code() == 401) {
            accountManager = AccountManager.Companion;
            ctx = context;
            Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
            accountManager.getInstance(ctx).logout();
        }
        ResponeModel model;
        //尝试从body获取String，解析出ResponseModel类，它包括错误信息，如果有就handle error
        ResponseBody body = response.body();
        if (body == null) {
            // Body为空
            handleError(new ApiError(this.context));
            return null;
        } else {
            // 从body中解析出ResponseModel
            String json = body.string();

            try {
                model = getGson().fromJson(json, BaseResponeModel.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                // ResponseModel解析出错，body数据有问题
                handleError(new ApiError(this.context));
                return null;
            }
            // A null model skips this check; the second pass then also yields null, and its
            // getCode call throws, which the catch reports as a parse error.
            if (model != null && model.getCode() != 200) {
                // ResponseModel非空，且出现了code非200
                if (model.getCode() == 401) {
                    accountManager = AccountManager.Companion;
                    ctx = this.context;
                    Intrinsics.checkExpressionValueIsNotNull(ctx, "context");
                    accountManager.getInstance(ctx).logout();
                } else {
                    handleError(new ApiError(model.getCode(), model.getMessage()));
                }
                return null;
            }
            try {
                // The second pass builds the plain ResponeModel returned to the caller; its code
                // is checked again, and a non-200 value is reported the same way.
                ResponeModel result = getGson().fromJson(json, ResponeModel.class);
                if (result.getCode() != 200) {
                    handleError(new ApiError(result.getCode(), result.getMessage()));
                    return null;
                }
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                // ResponseModel解析出错，body数据有问题
                handleError(new ApiError(this.context));
                return null;
            }
        }
    }

    /**
     * Sets the static Gson declared on BaseCallback, shared with ListResponseCallback and
     * TypedResponseCallback, so a change here affects all of them.
     */
    public static final void setGson(Gson gson){
        BaseCallback.gson = gson;
    }

    public static final Gson getGson(){
        return BaseCallback.gson;
    }
}
