package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.INetReq

/** The payment core's network requester service. */
class IPayNetReqDefaultImpl : INetReq
