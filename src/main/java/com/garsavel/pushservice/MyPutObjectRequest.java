/*
 * Extends the KS3 SDK put-object request so an upload can come either from a file or from a
 * caller-supplied InputStream. When a stream is set, setupRequest sends that stream as the body
 * instead of the file. It also fills in content type, length, callback, metadata, ACL and redirect
 * headers, and sets the method to PUT. validateParams accepts either source. After the upload, the
 * caller is expected to call onFinally to close the stream.
 */
package com.garsavel.pushservice;

import android.text.TextUtils;
import android.util.Log;

import com.ksyun.ks3.auth.ValidateUtil;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.model.HttpHeaders;
import com.ksyun.ks3.model.HttpMethod;
import com.ksyun.ks3.model.Mimetypes;
import com.ksyun.ks3.model.ObjectMetadata;
import com.ksyun.ks3.model.acl.Grant;
import com.ksyun.ks3.model.acl.Permission;
import com.ksyun.ks3.model.transfer.RepeatableFileInputStream;
import com.ksyun.ks3.services.request.PutObjectRequest;
import com.ksyun.ks3.util.Md5Utils;
import com.ksyun.ks3.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 上传对象请求
 *
 */
public class MyPutObjectRequest extends PutObjectRequest {
	private String bucket;
	private String key;
	/**
	 * When non-null, this selects the stream path in setupRequest and satisfies validateParams in
	 * place of a file.
	 */
	private InputStream inputStream;

	public MyPutObjectRequest(String bucketname, String objectkey, File file, ObjectMetadata objectMeta) {
		super(bucketname, objectkey, file, objectMeta);
	}

	public MyPutObjectRequest(String bucketname, String objectkey, File file) {
		super(bucketname, objectkey, file);
	}

	/**
	 * A null metadata argument becomes an empty ObjectMetadata, so getObjectMeta is never null
	 * afterwards.
	 */
	public void setInputStream(String bucketname, String objectkey, InputStream stream, ObjectMetadata objectMeta) {
		if (objectMeta == null) {
			objectMeta = new ObjectMetadata();
		}
		this.bucket = bucketname;
		this.key = objectkey;
		setObjectMeta(objectMeta);
		this.inputStream = stream;
	}

	@Override
	public void setInputStream(InputStream stream) {
		this.inputStream = stream;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	protected void setupRequest() throws Ks3ClientException {
		// File path: the body, the MIME type (when none is set), Content-Length and a Base64
		// Content-MD5 are all taken from the local file; a missing file or an MD5 read error is
		// rethrown as Ks3ClientException.
		if (inputStream == null) {
			File localfile = this.getFile();
			try {
				this.setRequestBody(new RepeatableFileInputStream(localfile));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				throw new Ks3ClientException(e1);

			}

			if (StringUtils.isBlank(this.getContentType())) {

				getObjectMeta().setContentType(
						Mimetypes.getInstance().getMimetype(localfile));
			}
			getObjectMeta().setContentLength(String.valueOf(localfile.length()));
			this.addHeader(HttpHeaders.ContentLength,
					String.valueOf(localfile.length()));
			try {
				String md5 = Md5Utils.md5AsBase64(localfile);
				this.addHeader(HttpHeaders.ContentMD5.toString(), md5);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new Ks3ClientException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new Ks3ClientException("calculate file md5 error ("+e+")",
						e);
			}
		} else {
			// Stream path: the content type defaults to image/jpeg. The caller must pass a stream
			// whose available() equals its full remaining size, because that number becomes
			// Content-Length. On IOException no length header is added.
			this.setRequestBody(inputStream);
			if (StringUtils.isBlank(this.getContentType())) {
				getObjectMeta().setContentType(
						"image/jpeg");
			}
			try {
				int available = inputStream.available();
				Log.e("zzj", "available="+available);
				getObjectMeta().setContentLength(String.valueOf(available));
				this.addHeader(HttpHeaders.ContentLength, String.valueOf(available));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A callback is set only when both the URL and the body are non-blank. Extra callback
		// headers must have a key starting with "kss-" and a non-blank value; others are logged
		// and skipped.
		if (!StringUtils.isBlank(this.getCallBackUrl())
				&& !StringUtils.isBlank(this.getCallBackBody())) {
			this.addHeader(HttpHeaders.XKssCallBackUrl, this.getCallBackUrl());
			this.addHeader(HttpHeaders.XKssCallBackBody, this.getCallBackBody());
			if (this.getCallBackHeaders() != null
					&& this.getCallBackHeaders().size() > 0) {
				for (Map.Entry<String, String> header : this
						.getCallBackHeaders().entrySet()) {
					String key = header.getKey();
					String value = header.getValue();
					if (StringUtils.isBlank(key) || !key.startsWith("kss-")
							|| StringUtils.isBlank(value)) {
						Log.e("ks3_android_sdk",
								"the header:" + key + "-" + value
										+ " is not correct ,"
										+ "this head will be ignored");
						continue;
					} else {
						this.addHeader(key, value);
					}

				}
			} else {
				Log.d("ks3_android_sdk", "the callbackheaders is null");
			}
		} else {
			Log.d("ks3_android_sdk", "the callbacurl or callbackbody is null , ignore set the callback");
		}
		for (Map.Entry<ObjectMetadata.Meta, String> meta : this.getObjectMeta().getMetadata()
				.entrySet()) {
			if (!meta.getKey().equals(ObjectMetadata.Meta.ContentLength.toString())) {
				this.addHeader(meta.getKey().toString(), meta.getValue());
			}
		}

		for (Map.Entry<String, String> entry : this.getObjectMeta()
				.getUserMetadata().entrySet()) {
			// Only user metadata whose key starts with "x-kss-meta-" is forwarded; other keys are
			// dropped.
			if (entry.getKey().startsWith("x-kss-meta-")) {
				addHeader(entry.getKey(), entry.getValue());
			}
		}
		if (this.getCannedAcl() != null) {
			this.addHeader(HttpHeaders.CannedAcl.toString(), this
					.getCannedAcl().toString());
		}

		// Grants are grouped by permission into comma-joined lists; for example, two Read grants
		// for ids a and b give one GrantRead header id="a",id="b". Permissions other than
		// FullControl, Read and Write are not sent.
		if (this.getAcl() != null) {
			List<String> fullControllList = new ArrayList<String>();
			List<String> readList = new ArrayList<String>();
			List<String> writeList = new ArrayList<String>();
			for (Grant grant : this.getAcl().getGrants()) {
				if (grant.getPermission().equals(Permission.FullControl)) {
					fullControllList.add("id=\""
							+ grant.getGrantee().getIdentifier() + "\"");
				} else if (grant.getPermission().equals(Permission.Read)) {
					readList.add("id=\"" + grant.getGrantee().getIdentifier()
							+ "\"");
				} else if (grant.getPermission().equals(Permission.Write)) {
					writeList.add("id=\"" + grant.getGrantee().getIdentifier()
							+ "\"");
				}
			}
			if (fullControllList.size() > 0) {
				this.addHeader(HttpHeaders.GrantFullControl,
						TextUtils.join(",", fullControllList));
			}
			if (readList.size() > 0) {
				this.addHeader(HttpHeaders.GrantRead,
						TextUtils.join(",", readList));
			}
			if (writeList.size() > 0) {
				this.addHeader(HttpHeaders.GrantWrite,
						TextUtils.join(",", writeList));
			}
		}

		if (this.getRedirectLocation() != null) {
			this.addHeader(HttpHeaders.XKssWebsiteRedirectLocation,
					this.getRedirectLocation());
		}

		this.setHttpMethod(HttpMethod.PUT);
	}

	@Override
	protected void validateParams() throws Ks3ClientException {
		// A null from validateBucketName means the name is rejected.
		if (ValidateUtil.validateBucketName(this.getBucketname()) == null) {
			throw new Ks3ClientException("bucket name is not correct");
		}
		if (StringUtils.isBlank(this.getObjectkey())) {
			throw new Ks3ClientException("object key can not be null");
		}
		// At least one upload source is required; with both present, setupRequest uses the stream.
		if (this.getFile() == null && inputStream == null) {
			throw new Ks3ClientException("upload object can not be null");
		}

		if (this.getAcl() != null && this.getAcl().getGrants() != null) {
			for (Grant grant : this.getAcl().getGrants()) {
				if (grant.getPermission() == null) {
					throw new Ks3ClientException("grant :"
							+ grant.getGrantee() + ",permission can not be null");
				}
			}
		}
		if (this.getRedirectLocation() != null
				&& !this.getRedirectLocation().startsWith("/")
				&& !this.getRedirectLocation().startsWith("http://")
				&& !this.getRedirectLocation().startsWith("https://")) {
			throw new Ks3ClientException("redirectLocation should start with "
					+ "/ http:// or https://");
		}

	}

	/**
	 * Closes the caller-supplied stream and ignores any error from the close; with no stream it
	 * does nothing.
	 */
	public void onFinally() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				;
			}
		}
	}
}
